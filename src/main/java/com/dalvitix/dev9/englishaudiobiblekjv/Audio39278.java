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
 * The activity is both the click listener for the player buttons and the playlist adapter's
 * item-click and context-menu listener, which is why refreshPlaylistAdapter passes this to the
 * adapter three times.
 */
public class Audio39278 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Returned by getActivityType as the activity's type string.
     */
    private static final String LOG_TAG = "Audio";

    /**
     * savePlaylistState stores the name of playlist.playbackState under this key in the
     * activity-private getPreferences file, not in the named file from getPrefs.
     */
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Key for the first completely visible row, written by savePlaylistState and read by
     * refreshPlaylistAdapter to scroll the list back, defaulting to row 0.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Key for the playlist's current index, saved next to the scroll position.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Key in the getPrefs file that holds ShuffleMode.name(); getShuffleMode parses it with
     * valueOf, so a stored string must match a constant exactly or valueOf throws
     * IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Key in the getPrefs file that holds RepeatMode.name(), read back with valueOf under the same
     * exact-name rule as the shuffle key.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle key for pendingItem, the item whose track info is being fetched; if it is present on
     * restore, onCreate loads an expandable playlist with a maximum age of 0 instead of one day.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Bundle key recording whether the track info dialog was open; it also selects the 0 maximum
     * age on reload.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Bundle key for lastBadHtml, the last URI whose stream metadata lookup reported an error.
     */
    private static final String INVALID_METADATA_URL_KEY = "LastBad7Html";

    /**
     * Bundle key for the info dialog's ScrollView offset, so the description returns to the same
     * place after recreation.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * This key and the five that follow store the track info text fields, so onPrepareDialog can
     * refill dialog 2 after the activity is recreated.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Bundle key for startProgressWhenReady, which is set when a refresh animation was requested
     * before the refresh menu item existed.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";

    /**
     * Bundle key for needRefreshAction, which onCreateOptionsMenu uses to keep or remove the
     * refresh item.
     */
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";

    /**
     * Bundle key for playlistExpandable; restoring it means a recreated activity does not
     * recompute expandability while the manager is still busy.
     */
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Bundle key for statusText, the last title shown, which onCreate reapplies through
     * setTrackTitle.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Read only when building fallback share text through ListNames.getName. Several methods
     * declare a local variable or parameter with the same name that hides this field, so
     * onContextItemSelected refers to it as this.trackIndex.
     */
    int trackIndex = -1;

    /**
     * Static, so every instance of this activity shares it; only isHelperEnabled calls it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Last action bar color other than -1 given to applyColors; it is painted as the background of
     * the music_controls container.
     */
    private int toolbarColor;

    /**
     * Mirror of the text most recently passed to setTrackTitle. Several branches compare it with
     * the no_track string to decide whether the title should be refreshed from the service or
     * blanked.
     */
    private String statusText;

    // controller for the audio player
    private AudioService audioService;

    // broadcast receivers
    private AudioServiceReceiver audioReceiver;

    /**
     * Registered in onStart for the ringtone service's result broadcasts and unregistered in
     * onStop; null means it is not registered, which is how onStart avoids registering it twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts; as
     * with the other receivers, null means it is currently unregistered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Tracks the cacheConnection binding; it is set on connect and cleared on disconnect.
     */
    private boolean cacheBound;

    /**
     * Cache service taken from the binder. Context menu actions call it directly when it is
     * non-null, and otherwise send an equivalent intent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Cancelled with interruption and cleared in onStop, so a sync pass does not keep running
     * after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Context menu group waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending. It also serves as the request code for the storage permission, which
     * onRequestPermissionsResult switches on.
     */
    private int pendingGroupId = -1;

    /**
     * Playlist position waiting on the same permission; it is reset to -1 together with
     * pendingGroupId once a request is resolved or abandoned.
     */
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused for every showToast call, so quick shuffle or repeat toggles change the
     * text of the visible toast instead of queuing new ones.
     */
    private Toast toast = null;

    // colors
    private int accentColor = -536870913;

    /**
     * Color for shuffle and repeat while off, derived from accentColor through the toolbar theme's
     * secondary color; it equals accentColor when no toolbar theme exists.
     */
    private int tintColor = -536870913;

    /**
     * Inflated content of the track info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * True from onServiceConnected until unbind; it guards unbindService in onStop and decides in
     * playTrack between refreshing the UI and binding again.
     */
    private boolean serviceBound = false;

    /**
     * Keeps onStart from calling bindService again while a bind is still outstanding; onStop
     * clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * The ringtone, notification and alarm switches are checked twice: when the context menu is
     * built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Adds the Share entry to each row's context menu and allows its handler to run.
     */
    private boolean shareEnabled = true;

    /**
     * When true, the options-menu share item is shown as an always-visible toolbar icon; when
     * false, it is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    // dialog state
    boolean showingTrackInfo;

    /**
     * Vertical offset of the dialog's ScrollView; it is captured on save and reapplied by a posted
     * scrollTo once the description has been set.
     */
    int trackInfoScrollY;

    /**
     * These text fields are filled by showTrackInfo or StreamInfoCallback; a null or empty field
     * hides its heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), consumed by
     * onPrepareDialog to start the matching task, and cleared when a result or error arrives or
     * the progress dialog is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * Declared volatile so that a write from any thread, such as TrackInfoCallback.onError, is
     * seen by later reads. isNewMetadataUrl returns false for this URI, so its lookup is not
     * repeated.
     */
    volatile String lastBadHtml;

    /**
     * Decides the source of the playlist: expandable lists go through the manager service (load,
     * expand, save), while the others are built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Flip-flop read by the blink runnable, which alternates currentTimeView between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Constructed without a Looper on the thread that creates the activity, so posted runnables
     * run on the main thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 for none. It is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistAdapter first sees both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    // true if we need to autoplay the first track when the player changes
    private boolean autoPlayPending;

    // index of the display rotation
    private int lastRotationIndex = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean activityRetained;

    protected RecyclerView recyclerView;

    /**
     * Kept in order to read the first completely visible position on save and to scroll back to it
     * on refresh.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the current options menu, or null when the menu has not been built or the
     * item was removed; start/stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation that was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; it is set to true whenever the playlist is
     * found to be expandable.
     */
    private boolean needRefreshAction;

    // playlist
    private Playlist playlist;

    // metadata
    private MetadataLoader metadataLoader;

    // views
    private SeekBar seekBar;

    /**
     * These label and button fields are cached lookups; each setter finds its view lazily while
     * the field is null and does nothing if the layout lacks that view.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Cached title view. onStop and playTrack set it to null so that the next setTrackTitle looks
     * it up again.
     */
    private TextView titleView;

    /**
     * Receives the AudioService binder after bindService in onStart or playTrack; the service
     * object comes from ServiceBinder.serviceRef.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Once bound, this refreshes the UI and reconciles playlists: the service keeps its own
        // playlist unless that playlist is empty (it then takes this activity's) or is the same
        // list (the activity then adopts the service's copy, which keeps its live position). A
        // pending autoplay request is fulfilled here, because playTrack needs audioService.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get audioService
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // flag that we're bound now
            serviceBound = true;

            // update player status
            refreshPlaybackUi();

            // if audioService is paused, start time indicator blinking
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service that holds this playlist shows a blinking time, matching how
                // the Paused broadcast is handled.
                startTimeBlink();
            }
            // Reconciliation needs both objects; if the playlist is still loading,
            // PlaylistManagerReceiver does the equivalent work when the manager delivers it.
            if (playlist != null && audioService != null) {
                // get the playlist used by the service
                // we may have an old stored playlist and we
                // don't want to overwrite the service's playlist with a stored one
                Playlist serviceList = audioService.getPlaylist();
                // A service holding a different non-empty playlist matches neither branch and is
                // left alone, so the stored list here never replaces playback started elsewhere.
                if (serviceList == null || serviceList.size() == 0) {
                    // set the service playlist to the newest one
                    audioService.setPlaylist(playlist);
                    // Each hand-off of a playlist to the service resets retryCount and turns
                    // auto-resume off, as playTrack does.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // refresh with service playlist
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Autoplay runs at most once; for example, an AutoPlayTrack extra of 3 plays row
                // 3, and autoPlayTrack is then reset to -1 so a later connect does not play it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The buttons reflect the modes persisted in preferences, not the modes reported by
            // the service.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // clean up references
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService; on connect it points the service at audio_cache.dat and then
     * calls mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get AudioCacheService
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // flag that we're bound now
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39278_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // clean up references
            cacheBound = false;
            // A disconnect also drops metadataLoader.
            metadataLoader = null;
        }
    };

    /**
     * BlinkTimer calls this runnable repeatedly while it is started. Each run applies the
     * visibility that titleBlinkVisible currently holds and then flips it, so the current time
     * label alternates on each tick.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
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
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops by not reposting
     * once playback ends; refreshPlaybackUi posts it first. A position of -1 makes the label show
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39278_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, reads the autoplay
     * extra on a fresh start only, and then gets the playlist in one of three ways: wait for the
     * manager if it is busy, ask it to load a saved copy for an expandable list, or build the list
     * directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39278_activity_title);

        // inflate the player controls
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps whatever id its own layout gives it instead of taking
        // an id from the stub.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            final View inflated = controlStub.inflate();
            if (inflated == null) {
                // layout was not found, hide stub
                controlStub.setVisibility(View.GONE);
            }
        }

        // set button click listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each control is optional in the layout, so listeners are attached only to views that
        // exist; all of them route to onClick.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so content updates
        // need no full relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info lookup was in progress before recreation; the expandable
        // load below then uses a maximum age of 0 rather than one day.
        boolean collapsePlaylist = false;
        // Managed dialogs that were showing are reopened after recreation and pass through
        // onPrepareDialog again, which reads the fields restored here.
        if (savedInstanceState != null) {
            // get saved info state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(INVALID_METADATA_URL_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                collapsePlaylist = true;
            }

            // get saved track info
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // get saved refresh action state
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Only a non-null saved title is reapplied; doing so also caches titleView.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);

            // preserve state of playlist being expandable
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }
        // Extras are read only on a fresh start, so a rotation does not repeat the autoplay
        // request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // get parameters from intent
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // get the playlist
        if (Audio39278_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is busy, a fresh start works out expandability itself so that the
            // refresh item can appear; after recreation the saved flag stands. A running expansion
            // shows the animation, and the manager's broadcast delivers the playlist later.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio39278_track_types,
                        R.array.Audio39278_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio39278_PlaylistManager.isExpanding(this)) {
                // refresh is in progress
                startRefreshAnimation();
            }
        } else {
            // check if this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio39278_track_types,
                    R.array.Audio39278_track_files
            );
            // The age limit sent to the manager is 86400000 ms (24 hours), or 0 when the track
            // info dialog was open or being fetched.
            if (playlistExpandable) {
                // expandable
                // load playlist from disk
                needRefreshAction = true;
                loadPlaylist(((showingTrackInfo || collapsePlaylist) ? 0L : 86400000L));
            } else {
                // non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39278/playlist_341749_214224_39278";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio39278_track_files,
                        R.array.Audio39278_track_titles,
                        R.array.Audio39278_track_descriptions,
                        R.array.Audio39278_track_types
                );
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // set the media stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load banner ads
        final LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Banner ads go into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadBanner(this, adHolder);

        // save the last rotation index
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotationIndex = disp.getRotation();
        }

        // set colors
        applyToolbarColors(-1);
    }

    /**
     * Computes accentColor (the theme's primary color when color is -1, otherwise the given color)
     * and tintColor (the theme's secondary color based on the accent, otherwise the accent
     * itself), then tints the player buttons, title and time labels. Shuffle and repeat get
     * tintColor here; updateShuffleButton and updateRepeatButton switch them to accentColor while
     * a mode is on.
     */
    private void applyToolbarColors(int color) {
        // If color is -1 and no toolbar theme exists, accentColor keeps its previous value.
        if (color == -1) {
            final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                final Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                final int toolbarColorFromTheme = ThemeUtils.getPrimaryColor(toolbarThemeContext);
                accentColor = toolbarColorFromTheme;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            final Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            final int toolbarColorFromTheme = ThemeUtils.getSecondaryColor(toolbarThemeContext, accentColor);
            tintColor = toolbarColorFromTheme;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * An actionBarColor of -1 leaves the controls background unchanged; a toolbarColor of -1 makes
     * applyToolbarColors fall back to the theme colors.
     */
    @Override
    protected final void applyColors(int actionBarColor, int toolbarColor) {
        if (actionBarColor != -1) {
            this.toolbarColor = actionBarColor;
            final LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    /**
     * Binds to AudioService unless a binding exists or is pending, and registers each of the three
     * receivers only while its field is null, so onStart never registers a receiver twice.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // create player state intent filter and broadcast receiver
        if (audioReceiver == null) {
            final IntentFilter a = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            a.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            a.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            a.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            a.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            a.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, a);
            }
        }

        // create set ringtone intent filter and broadcast receiver
        if (ringtoneReceiver == null) {
            final IntentFilter rs = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            rs.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            rs.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rs);
            }
        }

        // create playlist manager intent filter and broadcast receiver
        if (playlistReceiver == null) {
            final IntentFilter aIntentFilter = new IntentFilter(
                    "com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            aIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            aIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            aIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            aIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.ERROR");
            aIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, aIntentFilter);
            }
        }

        // update player status
        refreshPlaybackUi();
    }

    /**
     * On return to an expandable playlist, this refreshes ads and resyncs with the manager: an
     * EXPANDED status triggers a new expansion, a SAVED status reloads the saved copy with a
     * one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // if the player is expandable
        if (playlistExpandable) {
            AdManager.refresh();

            // check the playlist status
            final PlaylistStatus status = Audio39278_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // refresh the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the playlist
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

    /**
     * Persists the scroll position and current track each time the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        final LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adHolder);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers registered in onStart, and forgets the cached
     * title and seek bar views. Clearing bindRequested here lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio39278_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // clean up cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound) {
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        // Collapses the refresh animation and clears any deferred start request.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata task, drops the pending item and the service reference, and stops
     * the blink timer before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        // clean up metadata
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the instance is being carried across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The scroll offset is stored only while the dialog is
     * showing and its ScrollView exists; otherwise onCreate's getInt default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // store metadata task references
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(INVALID_METADATA_URL_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // save refresh action state
        savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        savedInstanceState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // always call the super implementation
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the expandable playlist. A builder with the
     * usual path, modes and owner but no added tracks is published through setCurrentPlaylist, and
     * the intent names the four track resource arrays, the JSON file name and a
     * save-after-expanding flag. The result returns as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which stops the animation started here.
     */
    private void expandPlaylist() {
        // create an intent to expand the playlist
        final Intent expanderIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39278_PlaylistManager.class);

        // create a playlist expander
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.path = "Audio39278/playlist_341749_214224_39278";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist expanderList = playlistExpander.build();
        Audio39278_PlaylistManager.setCurrentPlaylist(expanderList);

        // set parameters and start the expander
        expanderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39278_track_files);
        expanderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39278_track_titles);
        expanderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39278_track_descriptions);
        expanderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39278_track_types);
        expanderIntent
                .putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39278_playlist.json");
        expanderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use, then restores the saved
     * scroll row and fulfils a pending autoplay request. Autoplay starts only when the service is
     * stopped, or paused on a different playlist, so it never interrupts this playlist's paused or
     * playing state; the request is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            // the view isn't initialized
            return;
        }

        // update the adapter's playlist, create the adapter if needed
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio39278
            );
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to saved position
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // we want to play a track other than the 1st one
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                // For example, a service paused on another list gets the requested track, while a
                // service paused on this list is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // we want to play the 1st track
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // track clicking
        Analytics.trackEvent("Audio", "Play", "Audio39278");
    }

    /**
     * Selects the index in the local playlist, looks up the row through the adapter, and, when
     * both the item and the service exist, hands the playlist to the service and starts it with
     * its play action and TRACK_INDEX. If the service is not bound, the same intent is used to
     * bind again so that later UI refreshes have a connection.
     */
    private void playTrack(int trackIndex) {
        // update the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // get the item to play
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter or a null row stops here, after the index has already been moved.
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            // audio for this row is playable
            if (audioService != null) {
                // start playback
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // clear the title view so it is looked up again
                titleView = null;
                if (serviceBound) {
                    // update player status
                    refreshPlaybackUi();
                } else {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat settings, separate from the
     * activity-private getPreferences file that holds the scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the button and the preferences, in
     * that order, then shows the optional toast; commit() blocks until the value is written.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // update the actual player
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // update the local playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update button
        updateRepeatButton(repeatMode);

        // save the state
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // display the state change in a toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist; the service's copy gets its own shuffle
     * only when hasSameOrder says it differs from the local list. Both copies take the new mode
     * flag, and the mode is persisted before the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean isPlaylistRelated = playlist != null && servicePlaylist.hasSameOrder(playlist);
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !isPlaylistRelated) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preferences take precedence: whenever getPrefs returns a file, the stored name (or OFF if
     * absent) is returned, so the playlist and service fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeStr = prefs.getString(
                    PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeStr);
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
     * Stores the first completely visible row (0 when no row is fully visible, for example with an
     * empty list) plus the playlist state in getPreferences. Nothing is written while
     * layoutManager is null.
     */
    private void savePlaylistState() {
        int offset = 0;
        if (layoutManager != null) {
            offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (offset == RecyclerView.NO_POSITION) {
                offset = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, offset);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu and trims it for this screen: the share item becomes an
     * always-visible icon or is removed, and the refresh item stays only when needRefreshAction is
     * set. The return value comes from the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // handle share action item
        if (shareActionEnabled) {
            // display a share action item if possible
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // move the share item from the overflow menu to the toolbar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // use icon button
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // no share action item
            menu.removeItem(R.id.share);
        }

        // handle refresh action item
        if (needRefreshAction) {
            // display a refresh action item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion started before the menu existed left this flag set; the animation
            // starts now that refreshMenuItem is known.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // no refresh action
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu is shown; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS maps to the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default: // Off
                        checkedId = R.id.repeat_mode_off;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for consumed items and otherwise defers to the base class. The shuffle cases
     * leave handled false, so after changing the mode they also reach super.onOptionsItemSelected;
     * the repeat cases count as handled only when a playlist exists and do nothing without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.refresh:
                // save the playlist state
                savePlaylistState();

                // refresh (expand) the playlist
                expandPlaylist();

                // telemetry
                Analytics.trackEvent("Audio", "Refresh", "Audio39278");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            case R.id.share:
                // Share text is chosen in this order: the service's now-playing text plus the URI
                // of a remote track; otherwise the locally selected track through buildShareText;
                // otherwise a listening_to line naming the list. For example, a now-playing text X
                // with a remote item gives listening_to(X) followed by a space and the URI.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // there is a track
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    shareText = buildShareText(track);
                }
                // The fallback names the list through ListNames.getName, using the trackIndex
                // field.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListNames.getName(this, trackIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // set shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // set shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // The stop action is sent even when the service is playing a different playlist.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches to this one. The
     * receivers and most UI updates check it, so playback of another playlist does not drive this
     * screen's controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu using the row position as each item's id and the group id as the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * reads back. An invalid position or a null playlist gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                        int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            // set the context menu header title
            // to the name of the selected item, if possible
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // name not found, use default
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add item to set ringtone
            if (ringtoneEnabled && isPhoneTypeSupported()) {
                // A ringtone entry also requires telephony, meaning any phone type except NONE.
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            // add item to set notification sound
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            // add item to set alarm sound
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            // add item to share the track
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and dispatches on the group id. Groups 1–3 start the
     * permission chain (write settings first, then storage) that ends in setTrackAs; 4 shares;
     * 11–19 drive downloads, playback, pause, stop, restart and cache deletion; 6 opens the track
     * info progress dialog. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get the selected item position from the item
        int trackIndex = item.getItemId();
        // Items without a row id belong to the base class's menu.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // used to get the selected item details
        AudioItem selectedItem = null;
        int groupId = item.getGroupId();
        if (groupId != 6) {
            // use the context menu group id to handle different items
            Intent intent = null;
            boolean changed = false;
            switch (groupId) {
                case 1:
                    // set as ringtone
                    if (ringtoneEnabled) {
                        // From Android M on, WRITE_SETTINGS is a special permission granted in
                        // system settings, so it is checked first; requestWriteSettingsPermission
                        // leads back through onActivityResult to requestStoragePermission.
                        if (canWriteSettings()) {
                            // check storage permission
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // check storage permission
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // check storage permission
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // share the track
                    if (shareEnabled) {
                        if (playlist != null) {
                            // get the selected item
                            selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String shareText = buildShareText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            ListNames.getName(this, this.trackIndex)
                                    );
                                }

                                // create an intent to share the text
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                intent = sharingIntent;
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
                        if (intent != null) {
                            // do the share
                            startActivity(intent);
                        }
                    }
                    break;
                // Download, then play: builds a PLAY intent for AudioService carrying the row
                // index, playlist id, manager prefix, title and a PendingIntent that reloads the
                // saved playlist. It wraps that intent in a PendingIntent and gives it to the
                // cache service as the autoplay intent, directly when bound or through a DOWNLOAD
                // intent with AUTOPLAY true. Live streams and items that cannot be downloaded are
                // skipped.
                case 11:
                    // download the track and play it when done
                    if (playlist != null) {
                        // get the selected item
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // from resolving to an existing one whose intent differs only in its
                            // extras.
                            int audioNotifyId = IdGenerator.next();
                            Playlist audioPlaylist = playlist;
                            String trackTitle = selectedItem.title;

                            // create the intent that plays the track
                            Intent audioIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) {
                                audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                        audioPlaylist.id);
                            }
                            audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39278_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE",
                                        trackTitle);
                            }
                            Intent loaderIntent = Audio39278_PlaylistManager
                                    .createLoadIntent(this, "Audio39278_playlist.json");
                            audioIntent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, IdGenerator.next(), loaderIntent, 0
                                    )
                            );
                            PendingIntent audioNotify = PendingIntent.getService(
                                    this, audioNotifyId, audioIntent, 0
                            );
                            if (audioNotify != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            selectedItem.uri,
                                            false,
                                            true,
                                            audioNotify
                                    );
                                } else {
                                    // create download intent
                                    intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                            audioNotify);

                                    // start download to disk
                                    startService(intent);
                                }

                                // telemetry
                                Analytics.trackEvent("Audio", "Play", "Audio39278");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                // Plain download with AUTOPLAY false, using the same bound or unbound split as
                // group 11.
                case 12:
                    // download the track
                    if (playlist != null) {
                        // get the selected item
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                // create download intent
                                intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);

                                // start download to disk
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Acts only when the cache service is bound.
                case 13:
                    // cancel the download
                    if (playlist != null && cacheService != null) {
                        // get the selected item
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row exactly as a list tap does.
                case 14:
                    playTrack(trackIndex);

                    // telemetry
                    Analytics.trackEvent("Audio", "Play", "Audio39278");
                    break;
                case 15:
                    playTrack(trackIndex);

                    // telemetry
                    Analytics.trackEvent("Audio", "Play", "Audio39278");
                    break;
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist.
                case 16:
                    // pause the track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case 17:
                    // stop the track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                // Restart rewinds the service to 0 if this row is the one playing, and in either
                // case, when the cache is bound, sets the stored progress for the row's URI to 0;
                // the list is redrawn only if one of these happened.
                case 18:
                    // restart the track
                    if (audioService != null && playlist != null) {
                        // determine if the selected track is currently playing
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(
                                        playlist.getUri(trackIndex),
                                        0
                                );
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(
                                    playlist.getUri(trackIndex),
                                    0
                            );
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent to
                // AudioCacheService when the cache is not bound.
                case 19:
                    // delete the downloaded file
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (playlist != null) {
            // selected item details
            selectedItem = playlist.getItem(trackIndex);
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the lookup
            // for pendingItem.
            if (selectedItem != null) {
                selectedItem.type.isLiveStream();
                pendingItem = selectedItem;
                showDialog(3);
            }
        }
        // Every recognized group reports the item as handled, even when its preconditions failed
        // and nothing happened.
        return true;
    }

    /**
     * Final step before setTrackAs: with WRITE_EXTERNAL_STORAGE granted, the track is applied at
     * once; otherwise the permission is requested, after a rationale dialog when the platform asks
     * for one. The group id is the request code, so onRequestPermissionsResult knows which sound
     * type to set.
     */
    private void requestStoragePermission(int groupId, int trackIndex) {
        pendingGroupId = groupId;
        pendingItemId = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // don't have permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // need to show rationale
                showPermissionDialog(getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button pressed
                                        // request permissions
                                        ActivityCompat.requestPermissions(Audio39278.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel button pressed
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Back button pressed
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // don't need to show a rationale, just request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // permission is already granted
            switch (groupId) {
                // The RingtoneManager constant chosen here tells setTrackAs which system sound to
                // replace.
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE); // ringtone
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION); // notification
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM); // alarm
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; dismissing
     * with back goes to cancelListener.
     */
    private void showPermissionDialog(String msg, final DialogInterface.OnClickListener
            clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage request started with group ids 1–3. An empty grantResults, as with an
     * interrupted request, or a denial does nothing. The pending ids are cleared afterwards for
     * every request code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_RINGTONE); // ringtone
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION); // notification
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_ALARM); // alarm
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Explains the need for the permission, then on OK opens the system's manage-write-settings
     * screen for this package with request code 50. That screen returns no grant result, so
     * onActivityResult checks canWriteSettings itself.
     */
    private void requestWriteSettingsPermission(final int groupId,
                                                final int trackIndex) {
        pendingGroupId = groupId;
        pendingItemId = trackIndex;

        // show a dialog describing why we need permission
        showPermissionDialog(getString(R.string.write_settings_permission_request), new
                DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button pressed
                                // open the system settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel button pressed
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Back button pressed
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install time, so true is returned; from M
     * on, Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Final step of a stream lookup: it clears the task and pending item, then on the main thread
     * removes the progress dialog, fills the dialog fields and shows dialog 2. Artist, album and
     * year are blanked, so only the title, stream details and description appear.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        // clean up the metadata task
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // discard the progress dialog
                    removeDialog(3);

                    // Without usable metadata (null, or the very instance returned by
                    // ShoutcastInfo.empty()), only the item's title is shown and the stream
                    // details section stays hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // no metadata available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // got a valid result
                        String newline = System.getProperty("line.separator");

                        // set title
                        if (info.getSongTitle().length() > 0) {
                            // set title and song
                            trackInfoTitle = item.title + newline
                                    + newline + info.getSongTitle();
                        } else {
                            // set just title
                            trackInfoTitle = item.title;
                        }

                        // set SHOUTcast item details
                        StringBuilder formatter = new StringBuilder();
                        // A status of 0 selects the offline string and any other value the online
                        // string; the following lines add listener counts and bitrate, one per
                        // line.
                        formatter.append(
                                getString(
                                        info.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline
                                )
                        );
                        formatter.append(newline);
                        formatter.append(
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners
                                )
                        );
                        formatter.append(newline);
                        formatter.append(
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                        );
                        formatter.append(newline);
                        formatter.append(
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                        );
                        formatter.append(newline);
                        formatter.append(
                                getString(R.string.metadata_bitrate, info.bitrate)
                        );
                        trackInfoShoutcast = formatter.toString();
                    }

                    // clear unused fields
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show the track info
                    showingTrackInfo = true;
                    showDialog(2);

                    // telemetry
                    if (isNewMetadataUrl(item.uri)) {
                        // The analytics label depends on whether this URI was the last one to
                        // fail.
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog uses this to skip a task
     * for a URI that already failed.
     */
    private boolean isNewMetadataUrl(String metadataUrl) {
        return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs: 2, the track info AlertDialog whose inflated view is kept
     * in trackInfoView, and 3, an indeterminate progress dialog. Their content is supplied by
     * onPrepareDialog, which the platform calls before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Context context = this;
        Dialog dialog;
        switch (id) {
            case 2:
                // get the view
                final LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog1, final int which)
                            {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog metadataProgress = new ProgressDialog(context);
                dialog = metadataProgress;
                metadataProgress.setMessage(getString(R.string.getting_track_info));
                metadataProgress.setIndeterminate(true);
                metadataProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup, and removeDialog
                        // discards the dialog so a later showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the info view from the trackInfo fields; each optional section (artist,
     * album, year, stream details, description) shows its heading, divider and text only when its
     * text is non-empty, and otherwise all three are GONE. For dialog 3, starts the background
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                final View artistTitleLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistTitleLine != null) {
                        artistTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistTitleLine != null) {
                        artistTitleLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                final View albumTitleLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumTitleLine != null) {
                        albumTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumTitleLine != null) {
                        albumTitleLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                final View yearTitleLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearTitleLine != null) {
                        yearTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearTitleLine != null) {
                        yearTitleLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View ledgerTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View ledgerTitleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView ledgerText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (ledgerTitle != null) {
                        ledgerTitle.setVisibility(View.VISIBLE);
                    }
                    if (ledgerTitleLine != null) {
                        ledgerTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (ledgerText != null) {
                        ledgerText.setText(trackInfoShoutcast);
                        ledgerText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ledgerTitle != null) {
                        ledgerTitle.setVisibility(View.GONE);
                    }
                    if (ledgerTitleLine != null) {
                        ledgerTitleLine.setVisibility(View.GONE);
                    }
                    if (ledgerText != null) {
                        ledgerText.setVisibility(View.GONE);
                    }
                }
                final View topicsTitle = trackInfoView.findViewById(R.id.description_heading);
                final View topicsTitleLine = trackInfoView.findViewById(R.id.description_line);
                final TextView topicsText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (topicsTitle != null) {
                        topicsTitle.setVisibility(View.VISIBLE);
                    }
                    if (topicsTitleLine != null) {
                        topicsTitleLine.setVisibility(View.VISIBLE);
                    }
                    if (topicsText != null) {
                        topicsText.setText(trackInfoDescription);
                        topicsText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new text is laid out, because
                            // ScrollView limits scrollTo to its current content size.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (topicsTitle != null) {
                        topicsTitle.setVisibility(View.GONE);
                    }
                    if (topicsTitleLine != null) {
                        topicsTitleLine.setVisibility(View.GONE);
                    }
                    if (topicsText != null) {
                        topicsText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // After recreation, pendingItem restored from the Bundle lets the lookup start again
            // here.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // streaming
                    // check if the metadataUrl is valid
                    if (isNewMetadataUrl(item.uri)) {
                        pendingItem = item;

                        final Audio39278.TrackInfoCallback metadataCallback = new TrackInfoCallback(this, item);
                        final StreamInfoTask downloader = new StreamInfoTask(metadataCallback);
                        metadataTask = downloader;
                        // TrackInfoCallback receives the result and shows the dialog, or records
                        // the URI in lastBadHtml on error.
                        downloader.execute(new String[]{item.uri});
                    } else {
                        // not a new metadata URL
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // not streaming
                    // load track info values and show track info dialog
                    pendingItem = item;

                    // File and asset lookups report through StreamInfoCallback, which fills
                    // artist, album and year as well.
                    final Audio39278.StreamInfoCallback trackInfoCallback = new StreamInfoCallback(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            // Assets of a playlist with a folder live under that folder; for
                            // example, folder tracks with uri a.mp3 opens tracks/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            // show the track info without metadata
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final FileInfoTask streamTask = new FileInfoTask(trackInfoCallback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // audio item is null, discard the progress dialog and say so in a toast
                if (handler != null) {
                    // Without an item, the posted runnable removes the progress dialog and shows
                    // an error toast.
                    handler.post(new TrackInfoErrorToast(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Handles the return from the write-settings screen (request 50): if permission is now granted
     * and a request is pending, it moves on to the storage check; otherwise the pending request is
     * dropped. All results also reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False only when TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as
     * supported.
     */
    private boolean isPhoneTypeSupported() {
        boolean supported = true;
        final TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMan != null) {
            int phoneType = telMan.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    supported = false;
                    break;
                default:
                    break;
            }
        }
        return supported;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and, for ringtones only, that telephony exists, then hands the
     * item, playlist folder and type to SetRingtoneService. Each failed check shows its own toast;
     * notification and alarm sounds are allowed without telephony.
     */
    private void setTrackAs(final int position,
                            final int defaultRingtoneType) {
        // check external storage is mounted
        final String diskState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(diskState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // audio is streaming live, can't set as ringtone, etc.
                        Toast.makeText(
                                Audio39278.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(defaultRingtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // audio is not streaming live
                        // devices without telephony cannot use a ringtone
                        if (isPhoneTypeSupported() || defaultRingtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // set the ringtone
                            final Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", defaultRingtoneType);
                            startService(service);
                        } else {
                            // let the user know this cannot be done
                            Toast.makeText(
                                    Audio39278.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    // could not get the selected item
                    Toast.makeText(
                            Audio39278.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                // no playlist
                Toast.makeText(
                        Audio39278.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            // external storage not available
            Toast.makeText(
                    Audio39278.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(defaultRingtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Label used in toasts; any value other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int defaultRingtoneType) {
        String typeLabel = null;
        switch (defaultRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + defaultRingtoneType);
        }
        return typeLabel;
    }

    /**
     * Formats an item as title (artist, album, year), leaving out missing parts and their commas,
     * adds the URI for remote items, uses the bare URI when there is no title, and wraps the
     * result in listening_to. For example, title T with no artist, album A and year Y gives T (A,
     * Y); with only year Y it gives T (Y).
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // add the title
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAuthor || hasAlbum || hasYear) {
                    // add the author, album, and/or year
                    title += " (";
                    if (hasAuthor) {
                        title += author;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        // no author
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            // no album
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    // add the URL
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            } else {
                // no title
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, is still wrapped, so callers receive
        // listening_to with an empty argument.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Handles player control taps. Play hands the local playlist to the service and starts at the
     * playlist's current index (0 without a playlist); prev and next go through the service only
     * while it holds this playlist, and otherwise just move the local selection and redraw.
     * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // start playback
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0);
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // telemetry
                    Analytics.trackEvent("Audio", "Play", "Audio39278");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // pause playback
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // stop playback
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // play the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // move the selection to the previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // play the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // move the selection to the next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Uses the refresh item's expanded action view as a progress indicator; if the menu is not
     * built yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and forgets any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and rebuilds the controls from the service. While the service
     * holds this playlist, it sets the bar's maximum to the duration, the position, both time
     * labels and the play/pause buttons, starts progressUpdater while playing, and installs a seek
     * listener. Otherwise it disables the bar, zeroes the times, shows no_track, stops the blink
     * and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // set max value
                    seekBar.setMax(audioService.getDuration());

                    // get current position and song title
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // The service's text is fetched only when no title view is cached or the
                        // display shows nothing useful, so a shown error message stays in place
                        // otherwise.
                        String track = audioService.getNowPlayingText();
                        setTrackTitle(track);
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // set total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStopTrackingTouch(SeekBar arg0) {
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekbar) {
                            }

                            // Only user drags act: they seek the service if it holds this playlist
                            // and update the time label. The setProgress calls made by progress
                            // updates arrive with changedByUser false and are ignored.
                            @Override
                            public final void onProgressChanged(SeekBar seekbar,
                                                                int progress,
                                                                boolean changedByUser) {
                                if (changedByUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        });

                boolean shouldPlay = audioService.isPlaying();
                updatePlayButtons(shouldPlay);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String displayText = getString(R.string.no_track);
                setTrackTitle(displayText);
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio39278_playlist.json no older than the given age; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent loaderIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.action.LOAD", null, this,
                Audio39278_PlaylistManager.class);
        loaderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39278_playlist.json");
        loaderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loaderIntent);
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist before starting the SAVE action,
     * because the intent carries only the file name and the manager takes the list to save from
     * there.
     */
    private void savePlaylist() {
        final Intent service = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.action.SAVE", null, this,
                Audio39278_PlaylistManager.class);
        service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39278_playlist.json");
        Audio39278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Exactly one of play and pause is made visible: pause only when state is true and the service
     * holds this playlist, so a service playing another list still shows play here.
     */
    private void updatePlayButtons(final boolean state) {
        // show the pause button only while this playlist is playing
        boolean showPause = state && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the existing drawable with accentColor; off, and any other value, restore
     * the shuffle icon tinted with tintColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // off
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // on
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in tintColor, ONE_TRACK shows the repeat-one icon
     * in accentColor, and ALL_TRACKS shows the repeat icon in accentColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    // off
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // repeat one track
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // repeat all tracks
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast and changes its text; null or empty text shows nothing.
     */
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

    /**
     * Looks up the total-time label lazily and caches it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looks up the current-time label lazily; blinkHandler and resetTitleBlink depend on this
     * field being set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, because other code compares
     * statusText with no_track and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops blinking and forces the time label visible, so a stop during the invisible phase does
     * not leave it hidden; it does nothing until currentTimeView has been looked up.
     */
    private void resetTitleBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    // points the service at the loaded playlist, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // A service with no playlist simply receives the loaded one. If the service's list fails
        // matches against the activity's list, the loaded copy's index is aligned with the
        // service's track, but only when the two are the same list; a different list returns with
        // no changes. Afterwards the loaded list takes the service's playback state and is
        // installed in the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.sync();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // get the current index from the player's playlist
                    int index = audioPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only while it still points at the
                    // item the service reports as current.
                    if (index == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // search for the player's item and use the first match
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // The first match by item wins, then the first by URI; for example, if
                            // the playing item sits at position 4 of the reloaded list,
                            // setCurrentIndex(4) follows. An index of -1 is not valid, so the
                            // index stays unchanged.
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            // audio service has no item
                            index = -1;
                        }
                    }

                    // set the reloaded track position
                    // to the player's track position
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return LOG_TAG;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, takes
     * the persisted modes, is synced into the service and shown, and is installed again in the
     * service when refreshService allows; a loaded list is also saved straight back. NOT_LOADED
     * starts an expansion, and EXPANDED or an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // refreshService is decided before playlist is replaced, by comparing the service
                // with the old local list; with no service, or with a service holding another
                // list, it stays false.
                boolean refreshService = true;
                if (audioService == null) {
                    refreshService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        refreshService = false;
                    }
                }

                // save the current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the loaded playlist
                Playlist loadedPlaylist = Audio39278_PlaylistManager
                        .getCurrentPlaylist();
                // The modes were read from preferences before the replacement, so a loaded file
                // cannot override the user's shuffle and repeat choices.
                if (loadedPlaylist != null) {
                    // show the restored playlist
                    playlist = loadedPlaylist;

                    // set the modes to the current values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync with the service
                    syncServicePlaylist(playlist);

                    // display the new playlist
                    refreshPlaylistAdapter();

                    // update button states
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // save the new playlist
                    savePlaylist();

                    // force service to refresh with latest playlist
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // update player status and display
                    refreshPlaybackUi();

                    // if audioService is paused, start time indicator blinking
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // there is no saved playlist, expand it
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Unlike the load case, a service without any playlist also receives the expanded
                // one.
                boolean refreshService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        boolean isSamePlaylist = servicePlaylist.isSamePlaylist(playlist);
                        if (isSamePlaylist) {
                            refreshService = true;
                        }
                    } else {
                        refreshService = true;
                    }
                }

                // save the current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the expanded playlist
                Playlist loadedPlaylist = Audio39278_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // set the modes to the current values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync with the service
                    syncServicePlaylist(playlist);

                    // display the new playlist
                    refreshPlaylistAdapter();

                    // update button states
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // force service to refresh with latest playlist
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // the playlist has been saved
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws for an unknown name;
                // only an expansion failure changes the UI.
                String playlistStatus = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            // failed to save the playlist
                            break;
                        case ERROR_LOADING:
                            // failed to load the playlist
                            break;
                        case ERROR_EXPANDING:
                            // failed to expand the playlist
                            stopRefreshAnimation();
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
     * Turns the service's local broadcasts into UI changes and ignores all of them unless the
     * service holds this playlist. STATE_CHANGED updates buttons, title, progress and blink for
     * each state and then redraws the list so row indicators follow; POSITION_CHANGED moves the
     * bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR puts the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // don't care about service unless it's playing the playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                // the state has changed
                String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button, takes the title from the service
                    // and resets progress to 0:00.
                    case Preparing:
                        // show play/pause button
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();

                        // progress setup
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // Stopped blanks a real title but leaves no_track in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // show play button
                        updatePlayButtons(false);
                        resetTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns refreshPlaybackUi for the duration, title and progress loop.
                    case Playing:
                        // refresh player status
                        refreshPlaybackUi();

                        // show pause button
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        // show play button
                        updatePlayButtons(false);

                        // start time indicator blinking
                        startTimeBlink();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0; the same value drives both the bar and the
                    // formatted label, as progressUpdater does with getPosition.
                    int seconds = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seconds);
                    setCurrentTime(TimeFormatter.format(seconds));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String currentText = intent
                        .getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track, while non-empty text that arrives after the service
                // has stopped, with a real title showing, is replaced by an empty title.
                if (currentText == null || currentText.length() == 0) {
                    // service playing, but no description
                    currentText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // set displayed text to "" when playback stops
                    currentText = "";
                }
                setTrackTitle(currentText);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // an error is preventing playback
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the files on disk: cached flags
     * are cleared when files vanish, DOWNLOADED entries become cached or NONE, queued items start
     * downloading when auto-download is on, and PLAYING or STREAMING marks become STOPPED unless
     * the item is the one being played. It reads everything through the activity field, which must
     * be set before execution.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio39278 activity;

        @Override
        protected final Object doInBackground(final Object[] notUsed) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean caching = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // determine which item is playing, if any
                    final boolean isPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItemBeingPlayed;
                    if (isPlaylist) {
                        audioItemBeingPlayed = activity.audioService.getCurrentItem();
                    } else {
                        audioItemBeingPlayed = AudioItem.empty();
                    }

                    // sync cache status
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // get the item URI
                            String uri = item.uri;

                            // When the service holds another playlist, items are compared with
                            // AudioItem.empty(), so no item counts as being played.
                            boolean containsItemBeingPlayed = item.isSameAs(audioItemBeingPlayed);

                            // check if we're tracking the file
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A file counts as present only when caching is enabled and
                                    // the file name resolves to an existing path, so with caching
                                    // disabled every cached flag is cleared.
                                    boolean fileExists = caching
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!fileExists) {
                                        // the cached file is gone
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = caching
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (fileExists) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // check if we're currently queued or playing
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry starts only while auto-download is on; live
                                // streams and items that cannot be downloaded stay queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !containsItemBeingPlayed)) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // update the current status from the audio service
                            // if the player is playing the item
                            if (isPlaylist && containsItemBeingPlayed) {
                                // The played item's status then follows the service, whether or
                                // not the cache was tracking it: STREAMING or PLAYING while
                                // playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // sync cache status without active playlist
                    int count = activity.playlist.size();
                    // With no service nothing can be playing, so only file presence is reconciled
                    // here.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // get the item URI
                            String uri = item.uri;

                            // check if we're tracking the file
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = caching
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (!fileExists) {
                                        // the cached file is gone
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = caching
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();
                                    if (fileExists) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the whole list once, not per item, when the background pass changed any status.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            boolean cancelled = isCancelled();
            if (!cancelled && changed && activity.recyclerView != null) {
                // some items have changed caching status
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Listener for the stream metadata task: a result goes to showTrackInfo, while an error
     * records the item's URI in lastBadHtml so later requests for that URI skip the task.
     */
    static class TrackInfoCallback implements TrackInfoTask.Listener {

        Audio39278 podcastActivity;

        AudioItem audioItem;

        TrackInfoCallback(Audio39278 podcastActivity,
                          AudioItem audioItem) {
            this.podcastActivity = podcastActivity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo metadata) {
            // show the track info dialog
            podcastActivity.showTrackInfo(audioItem, metadata);
        }

        @Override
        public final void onError(String url, int code) {
            // remember the URL that could not be read
            podcastActivity.lastBadHtml = audioItem.uri;

        }
    }

    /**
     * Listener for the file and asset metadata tasks. On success it clears the task, removes the
     * progress dialog, fills the info fields from TrackMetadata and shows dialog 2; a null result
     * is handled as an error.
     */
    static class StreamInfoCallback implements MetadataListener {

        Audio39278 podcastActivity;

        AudioItem audioItem;

        StreamInfoCallback(Audio39278 podcastActivity, AudioItem audioItem) {
            this.podcastActivity = podcastActivity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onMetadataLoaded(final TrackMetadata info) {
            if (info == null) {
                onError(null);
                return;
            }
            // clean up the metadata task
            podcastActivity.metadataTask = null;
            podcastActivity.pendingItem = null;

            // remove the progress dialog
            podcastActivity.removeDialog(3);

            // set track info
            String newline = System.getProperty("line.separator");
            // The metadata title wins when non-empty, so an empty tag title falls back to the
            // playlist item's title; info.title must not be null here.
            podcastActivity.trackInfoTitle = info.title.length() > 0 ? info.title : audioItem.title;
            StringBuilder formatter = new StringBuilder();
            // The loop joins the entries of subtitles with line separators; an empty array yields
            // an empty string, which hides the stream details section.
            String[] subtitles = {};
            String title;
            for (int i = 0, len = subtitles.length; i < len; ++i) {
                if (i > 0) {
                    formatter.append(newline);
                }
                title = subtitles[i];
                formatter.append(title);
            }
            podcastActivity.trackInfoShoutcast = formatter.toString();
            podcastActivity.trackInfoArtist = info.artist;
            podcastActivity.trackInfoAlbum = info.album;
            podcastActivity.trackInfoYear = info.year;
            podcastActivity.trackInfoDescription = audioItem.description;
            podcastActivity.trackInfoScrollY = 0;

            // show the track info dialog
            podcastActivity.showingTrackInfo = true;
            podcastActivity.showDialog(2);
        }

        /**
         * Clears the task and pending item, then removes the progress dialog from a posted
         * runnable on the main thread.
         */
        public void onError(final String message) {
            podcastActivity.metadataTask = null;
            podcastActivity.pendingItem = null;

            // discard the progress dialog
            final Handler handler = podcastActivity.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        podcastActivity.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item: removes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorToast implements Runnable
    {
        final Audio39278 activity;

        TrackInfoErrorToast(Audio39278 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
