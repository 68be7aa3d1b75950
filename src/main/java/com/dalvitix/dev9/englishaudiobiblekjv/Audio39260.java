/*
 * Shows an audio playlist in a RecyclerView with player controls, and drives playback by sending
 * intents with track indexes to a bound AudioService. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio39260_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new currentPlaylist. AudioServiceReceiver keeps the seek bar, time labels, title
 * and play/pause buttons in step with service broadcasts, but only while the service holds the
 * same playlist as currentPlaylist. Receivers and the service binding are created in onStart and
 * released in onStop, so audioService can be null at almost any call and most methods check it
 * first. Context-menu actions lead through permission steps to SetRingtoneService, to the cache
 * service, or to two managed dialogs that fetch track metadata in background tasks.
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

public class Audio39260 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * File name sent as the FILENAME extra for every playlist manager action (load, save, expand)
     * and to createLoadIntent, so all persisted playlist state for this screen lives in this one
     * file.
     */
    private static final String PLAYLIST_FILENAME = "Audio39260_playlist.json";

    private static final String ANALYTICS_CATEGORY = "Audio";
    /**
     * Per-screen cache data file; when the cache connection is made it is merged into the shared
     * "audio_cache.dat" file by mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "Audio39260_cache.dat";

    /**
     * Path given to every PlaylistBuilder here, both for the static playlist built in onCreate and
     * for the shell handed to the manager in expandPlaylist, so playlists built either way carry
     * the same path.
     */
    private static final String PLAYLIST_PATH = "Audio39260/playlist_341749_214224_39260";
    /**
     * Name of the shared preferences file that holds the repeat and shuffle modes; it is separate
     * from getPreferences(MODE_PRIVATE), which holds the list position and playback state written
     * by savePlaybackState.
     */
    private static final String PREF_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key's text need not
     * match the field it stores (PLAYLIST_NAME_KEY holds expandablePlaylist), so renaming a field
     * must keep its key or restored state silently falls back to defaults.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_NAME_KEY = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Ids for the managed dialogs shown with showDialog; onCreateDialog and onPrepareDialog switch
     * on them, and any other id is handed to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group id for the track info item. onContextItemSelected tests it before
     * switching on the other group ids (1 to 4 and 11 to 19), so it must not equal any of those.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;

    /**
     * Permission request codes. They are stored in pendingRequestCode while dialogs or the
     * settings screen are open and are mapped to RingtoneManager types in requestStoragePermission
     * and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * storage permission step for the remembered track.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";

    // One day
    private static final long REFRESH_MILLISECONDS = 86400000L;

    private static boolean firstLaunch = true;
    /**
     * Static helper shared by every instance of this activity; isHelperEnabled queries it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int controlsBackground;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    private boolean refreshWhenReady;
    private Playlist currentPlaylist;
    /**
     * Passed to ListNames.getName to build the fallback share text when no track text is
     * available; onClick declares a local trackIndex that shadows this field.
     */
    int trackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private MetadataLoader trackLoader;
    private boolean expandablePlaylist;
    /**
     * The pending request code and track index carry a ringtone, notification or alarm request
     * across asynchronous permission dialogs and the settings screen; -1 in either means nothing
     * is pending, and every finishing path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    private Toast toast = null;

    /**
     * Replaced in applyThemeColor when a toolbar theme or an explicit theme color is available;
     * otherwise this initial value stays in use for the control tints.
     */
    private int primaryColor = -536870913;

    private int accentColor = -536870913;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether service text
     * may overwrite it.
     */
    private String statusText;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. It is parcelled into the saved state, and onCreate
     * treats its presence as an interrupted fetch.
     */
    AudioItem pendingItem;

    // The background loader for getting track info
    TrackInfoTask metadataTask;

    // The last invalid 7.html address
    volatile String lastBadUrl;

    /**
     * bindPending keeps onStart from issuing a second bindService while a bind is outstanding;
     * serviceBound becomes true only in onServiceConnected. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    private AudioService audioService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * These flags decide which context-menu items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with these initial values only the share item is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Chooses in onCreateOptionsMenu between showing the share item as an action and removing it.
     */
    private boolean showShareAction = true;

    // Used for the blinking effect of the current time view
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh launch, -1 meaning none.
     * Whichever of refreshPlaylistView or onServiceConnected first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    @Override
    public final String[] getActivityClasses() {
        // Reads the activity class list from a string array resource each time it is asked.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39260_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper, passing the fixed option "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the player controls and the track list.
     */
    private void initContent() {
        // The stub is present only until it is inflated, because inflate replaces it in the view
        // hierarchy; later calls find null here and skip inflation.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it instead of
            // overwriting it with a stub-chosen id.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Find the play and pause buttons
        if (playButton == null) {
            // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
            // often; lookups happen only while the field is still null.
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

        // Find the previous and next buttons
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        // The prev, next, shuffle and repeat buttons all route to onClick, which tells them apart
        // by view id.
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Find the shuffle and repeat buttons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in
        // content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Several methods (playTrack, onClick, refreshPlayerUi) call recyclerView.getAdapter()
        // without a null check, so the layout must contain R.id.recycler. The layout manager set
        // here is also used by refreshPlaylistView and savePlaybackState to restore and record the
        // first visible row.
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all three receivers with this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39260_activity_title);

        // Runs before the saved status text is restored, so setTrackTitle can find the title view
        // when it is applied below.
        initContent();

        // Combines two signals, the info dialog being open and a metadata fetch being interrupted.
        // Either makes the playlist load below use an age limit of 0 instead of a day.
        boolean showingInfo;

        if (savedInstanceState != null) {

            showingInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7HTML_KEY);

            // A parcelled pendingItem means a metadata fetch was running when the activity was
            // destroyed; it is treated like an open info dialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 when onSaveInstanceState did not write a scroll position, which
            // happens when the info dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // A restored status goes straight to the title view so the text from before recreation
            // stays visible until the service sends newer text.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshWhenReady restores a spinner request made before the options menu existed, so
            // onCreateOptionsMenu can start it.
            refreshWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            expandablePlaylist = savedInstanceState.getBoolean(PLAYLIST_NAME_KEY);
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch. On recreation autoPlayTrack stays -1, so
        // rotating the screen does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            // We may need to start playback
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // A manager operation is already running, so no new load is started; the PLAYLIST_LOADED
        // or PLAYLIST_EXPANDED broadcast will later supply currentPlaylist. On recreation the
        // saved expandablePlaylist and needRefresh values are kept rather than recomputed.
        if (Audio39260_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                expandablePlaylist =
                        Playlist.isExpandable(this, R.array.Audio39260_track_types,
                                R.array.Audio39260_track_files);
                needRefresh = expandablePlaylist;
            }
            // Only an expansion shows the spinner; startRefreshAnimation just records the request
            // when the menu item does not exist yet.
            if (Audio39260_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            expandablePlaylist =
                    Playlist.isExpandable(this, R.array.Audio39260_track_types,
                            R.array.Audio39260_track_files);

            // needRefresh makes onCreateOptionsMenu keep the refresh item, so only expandable
            // playlists offer a refresh.
            if (expandablePlaylist) {
                needRefresh = true;

                // If we're showing track info, we need an immediate
                // refresh. Otherwise, the age limit is one day
                long ageLimit =
                        !showingTrackInfo && !showingInfo ? REFRESH_MILLISECONDS : 0L;

                // Sends 86400000 as MAX_AGE_MILLISECS when neither the info dialog nor a fetch was
                // active, and 0 otherwise. The answer arrives later as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
                loadPlaylist(ageLimit);

            } else {
                // The playlist has static content, so it is built from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Tracks come from four parallel resource arrays (files, titles, descriptions,
                // types) read by addTracks; entries at the same index describe one track.
                builder.path = PLAYLIST_PATH;
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this, R.array.Audio39260_track_files,
                                R.array.Audio39260_track_titles,
                                R.array.Audio39260_track_descriptions,
                                R.array.Audio39260_track_types);
                // Shuffle and repeat come from the stored preferences, so the user's last choice
                // applies to a freshly built playlist.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                currentPlaylist = resourceBuilder.build();

                // No broadcast will arrive for a static playlist, so the view is filled right
                // away. If the service is already bound, auto-play may start here; otherwise
                // onServiceConnected handles it.
                refreshPlaylistView();

            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, in which case displayRotation keeps its -1
            // default.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colors from the toolbar theme attribute.
        applyThemeColor(-1);

    }

    /**
     * A themeColor of -1 means derive the primary color from the toolbar theme; any other value is
     * used directly. Play, pause, prev, next, the title and both time labels get the primary
     * color, while shuffle and repeat get the accent color, which the indicator updates also use
     * for the "off" look.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // When the theme has no toolbar_theme attribute, primaryColor keeps its previous
            // value.
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            // Use the base theme color
            primaryColor = themeColor;
        }
        // The accent starts equal to the primary color and is replaced by the toolbar theme's
        // secondary color when the theme exists; getSecondaryColor receives primaryColor as its
        // second argument.
        accentColor = primaryColor;
        int themeAccentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAccentResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAccentResId), primaryColor);
        }

        // Each control is looked up and tinted only if present, so layouts that omit a control
        // still work; SRC_IN keeps the icon shape and replaces its color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView previousView = (ImageView) findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }

    }

    @Override
    protected final void applyColors(int controlsColor, int themeColor) {

        // -1 means keep the current controls background; any other value is stored and applied to
        // the controls container.
        if (controlsColor != -1) {
            controlsBackground = controlsColor;

            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(controlsBackground);
            }
        }

        // The theme color is always forwarded, -1 again meaning derive it from the theme.
        applyThemeColor(themeColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a player type changed elsewhere is picked up when the user
        // returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so onStart does not bind twice, whether the service is already
        // bound or a bind from this method or playTrack is still pending.
        if (!serviceBound && !bindPending) {
            // Bind to the audio service
            bindPending = true;

            // The START action carries player type 0. BIND_AUTO_CREATE creates the service if
            // needed, but audioService is set only later in onServiceConnected, so the
            // refreshPlayerUi call at the end of onStart usually sees no service on a first start
            // and shows the idle state.
            Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
                    null, this, AudioService.class);
            // Tell service what player type to use
            serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null, and onStop unregisters and nulls
        // them, so each start/stop pair registers each receiver exactly once.
        if (audioReceiver == null) {

            // Listen for audio service state changes (e.g. when hardware keys are used)
            IntentFilter stateFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            // The filter accepts intents carrying the default category as well as intents with no
            // category.
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listen for ringer sound setting broadcasts
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the playlist manager's results for load, save, expand and errors; this is how
        // expandable playlists reach currentPlaylist.
        if (playlistReceiver == null) {
            // Listen for playlist events
            IntentFilter playlistFilter =
                    new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }

        }

        // Brings the controls in line with whatever the service holds, or shows the idle state
        // when it is not yet connected.
        refreshPlayerUi();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-checked on return; a static playlist built in onCreate
        // needs no reload.
        if (expandablePlaylist) {

            AdManager.refresh();

            // EXPANDED leads to another expansion, SAVED to a load that accepts a file up to one
            // day old; any other status starts nothing.
            PlaylistStatus status = Audio39260_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_MILLISECONDS);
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

        // Records the list position, playback state and current index each time the activity
        // leaves the foreground, so refreshPlaylistView can scroll back to the same row.
        savePlaybackState();

        // Cleared here so that only a retain request arriving after this pause leaves it set.
        retainingInstance = false;

    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is already saving or expanding; an expansion sent by
        // expandPlaylist saves on its own because of SAVE_AFTER_EXPANDING.
        if (expandablePlaylist && !Audio39260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields from a background thread, so it is cancelled before
        // the service references it uses are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is cleared along with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        // Dropping the cached views makes the next refreshPlayerUi and setTrackTitle look them up
        // again; a null trackTitleView also lets refreshPlayerUi replace the title with the
        // service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        // The spinner would otherwise stay expanded while the activity is hidden; refreshWhenReady
        // is cleared as well.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the metadata task and clearing pendingItem keeps a late result from opening a
        // dialog on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the blink callbacks so they no longer touch currentTimeView after destruction.
        blinkTicker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set just before the superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is running; onCreate treats the key's presence as an
        // interrupted fetch.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        // Stored even when null, so a recreated activity compares stream uris against the same
        // last bad address.
        outState.putString(LAST_BAD_7HTML_KEY, lastBadUrl);

        outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is taken from the live dialog only when it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // The track info texts are saved so the managed info dialog, restored by the framework
        // after recreation, can be filled again in onPrepareDialog.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, refreshWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_NAME_KEY, expandablePlaylist);
        outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist shell with path, modes and owner, stores it in the manager's static
     * current playlist, then starts the EXPAND action with the four resource array ids and the
     * file name. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * receiver stops the spinner started at the end of this method.
     */
    private void expandPlaylist() {

        Intent serviceIntent =
                new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio39260_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell travels through the manager's static slot rather than the intent; the intent
        // carries only resource ids, the file name and the save flag.
        Audio39260_PlaylistManager.setCurrentPlaylist(builder.build());

        // Tell service what resources to use to expand the playlist
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39260_track_files);
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39260_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39260_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39260_track_types);

        // Let service know which filename to use for the playlist
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Have service save the file after expanding
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The application context in the intent and startService mean the expansion is a started
        // service call and does not depend on this activity's binding.
        this.startService(serviceIntent);

        // If the menu has not been created yet, this only sets refreshWhenReady.
        startRefreshAnimation();

    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, keeping the
     * same adapter object. It then scrolls to the row saved under "listIndex" (0 when nothing was
     * saved) and, once both a playlist and the service exist, performs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio39260));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays;
            // if the service is paused on another playlist, track 3 also plays; if it is paused on
            // this playlist or playing anything, nothing changes. Either way autoPlayTrack drops
            // to -1 so it happens once.
            if (autoPlayTrack >= 0) {

                boolean samePlaylist =
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // With no requested track and no pending auto-play there is nothing to start.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist =
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as above, but pending auto-play always starts from the first track.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared only when both a playlist and the service were present; otherwise the flags
            // stay so onServiceConnected can act on them later.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions are never sent to the service.
        if (position < 0) {
            // Items with negative indexes can't be played
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio39260_activity_title);
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39260");
    }

    /**
     * Marks the row as current, finds the item through the adapter (so position must be an adapter
     * position), hands the whole playlist to the service and sends its play action with
     * TRACK_INDEX. The service then reports progress through the broadcasts that
     * AudioServiceReceiver handles.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            // Mark item at position as the one that's selected
            currentPlaylist.setCurrentIndex(position);
        }

        // If there is no adapter or no item at the position, nothing is sent, although the
        // playlist's current index was already moved above.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            // Resetting the retry count and turning off auto-resume makes an explicit user choice
            // start fresh rather than continue an earlier retry or resume.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The action string and target class both come from the service itself, so the intent
            // reaches the same service implementation that is bound.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);

            this.startService(serviceIntent);
            // Clearing the cached title view lets refreshPlayerUi replace the title with the new
            // track's text.
            trackTitleView = null;

            // serviceBound is false after onServiceDisconnected even though audioService is still
            // set; the same intent is used to bind again, and onServiceConnected refreshes the UI,
            // so refreshPlayerUi is skipped here.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }

    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the current playlist, the indicator and the stored
     * preference; callers from the options menu pass a null message, so only taps on the repeat
     * button show a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // commit writes synchronously, so a getRepeatMode call immediately afterwards, as in
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor prefEditor = audioPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Setting SHUFFLE reshuffles the current playlist; choosing SEQUENTIAL only records the mode
     * and leaves the present order in place.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when hasSameOrder says it
                // does not already match currentPlaylist, so an order that already matches is not
                // reshuffled a second time.
                if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        // The indicator and the stored preference are updated even when neither playlist exists,
        // so the choice still applies to the next playlist built.
        updateShuffleIndicator(mode);

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor prefEditor = audioPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * The stored preference wins, defaulting to OFF when nothing is stored. Enum valueOf throws
     * IllegalArgumentException for an unknown stored name, so only mode.name() values may be
     * written under this key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            String modeName =
                    audioPrefs.getString(REPEAT_MODE_KEY,
                            Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        // The playlist, then service, then OFF fallback runs only when getAudioPrefs returns null,
        // because valueOf above never yields null.
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            String modeName = audioPrefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position, and the playlist state and current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list; that is
            // stored as 0 so scrollToPosition later gets a valid index.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        // Playback state and current index are stored only when a playlist exists;
                        // refreshPlaylistView reads back only listIndex.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then decides per instance whether share and refresh stay.
     * refreshMenuItem is kept in a field so the spinner methods can expand or collapse it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction decides whether the share item appears as an always-visible action with
        // an icon or is removed.
        if (showShareAction) {
            // Add the share action to the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefresh is true only for expandable playlists, so static playlists never show a
        // refresh item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now, which also clears
            // refreshWhenReady.
            if (refreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass gets the same inflater and menu, so it can add its own items after these.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Re-checks the radio items from the stored preferences every time the menu opens, so changes
     * made with the on-screen buttons are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Set the current option to be checked (every time the menu is opened)
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the current option to be checked (every time the menu is opened)
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();

                // OFF, and any mode without its own case, maps to the "off" item; ONE_TRACK and
                // ALL_TRACKS map to single and all.
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem menuItem = subMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled when it consumed the item; unhandled items, and the shuffle cases,
     * are also passed to the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first so the reloaded list can scroll back to it;
            // expandPlaylist then rebuilds from the resources and restarts the spinner.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio39260_activity_title);

                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Audio39260");
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", null);

                handled = true;
                break;
            }
            // Without a playlist the repeat items are not handled here and fall through to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text, adding the item uri for remote items;
            // otherwise uses buildShareText on the playlist's current item. Example: now-playing
            // text "Track" for a remote item gives the listening_to text for "Track", a space,
            // then that item's uri.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared as a track name.
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audio.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = buildShareText(currentPlaylist.getCurrentItem());
                }
                // An empty result falls back to the listening_to text built from ListNames.getName
                // for trackIndex.
                String sendText = shareText.length() == 0
                        ? getString(R.string.listening_to, ListNames.getName(this, trackIndex))
                        : shareText;

                // A plain-text ACTION_SEND intent lets the user choose any app that accepts shared
                // text.
                Intent sendingIntent = new Intent(Intent.ACTION_SEND);
                sendingIntent.setType("text/plain");
                sendingIntent.putExtra(Intent.EXTRA_TEXT, sendText);

                startActivity(sendingIntent);

                handled = true;
                break;
            }
            // These cases leave handled false, so the superclass also receives the item after the
            // mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The stop action is sent only if the service is connected, but the item is marked
            // handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches to currentPlaylist;
     * it does not look at playback state, so a paused or stopped service on this playlist also
     * counts. Most UI updates and receiver events are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. Every item uses the row position as its item id and
     * the action as its group id, which is how onContextItemSelected recovers both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get an empty menu.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audio = currentPlaylist.getItem(position);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                // The track info item is added only when an item exists at the position; otherwise
                // the header falls back to a generic title.
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs both the flag and telephony hardware; the handler later repeats the
            // telephony check in setAsSound.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. Each handled group returns
     * true even when its preconditions fail; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedItem;

        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // The track info group is tested first, outside the switch.
            if (groupId != TRACK_INFO_GROUP_ID) {

                switch (groupId) {

                    // With write-settings access the storage step starts at once; otherwise the
                    // settings screen opens first and onActivityResult resumes with
                    // requestStoragePermission. Example: a ringtone on API 23 without access goes
                    // settings screen, storage permission, then setAsSound with TYPE_RINGTONE.
                    case 1: {
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                                break;
                            }
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        }
                        break;
                    }
                    case 2: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                                break;
                            }
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                        break;
                    }
                    case 3: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                                break;
                            }
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                        }
                        break;
                    }
                    // Sends the same share text as the options menu, but for the long-pressed row
                    // instead of the current track.
                    case 4: {
                        if (shareAllowed) {
                            Intent intent = null;
                            if (currentPlaylist != null) {
                                selectedItem = currentPlaylist.getItem(position);
                                if (selectedItem != null) {
                                    String shareText = buildShareText(selectedItem);
                                    String sendText = shareText.length() == 0
                                            ? getString(R.string.listening_to, ListNames.getName(this, trackIndex))
                                            : shareText;

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, sendText);

                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Builds the service's PLAY intent for this row, wraps it in a PendingIntent,
                    // and has the cache service run it after the download finishes.
                    case 11: {
                        // Download a track, then play it
                        if (currentPlaylist != null) {
                            selectedItem = currentPlaylist.getItem(position);
                            // Only downloadable items that are not live streams are fetched; any
                            // other row does nothing.
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                                // Create a unique key for this play command
                                int playResultCode = IdGenerator.next();

                                Playlist playlist = currentPlaylist;

                                String trackName = selectedItem.title;

                                // The PLAY intent names the service class directly because it is
                                // sent later by the cache service, when audioService may not be
                                // bound.
                                Intent serviceIntent = new Intent(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                        null, this, AudioService.class);
                                // Tell the audio service what track to play
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);

                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    // Tell the audio service which playlist to use
                                    serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                            playlist.id);
                                }

                                // Tell audio service which playlist manager to use
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio39260_PlaylistManager.getActionPrefix());

                                if (trackName != null && !trackName.isEmpty()) {
                                    serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", trackName);
                                }

                                // Create an intent to load the playlist
                                Intent loadIntent = Audio39260_PlaylistManager
                                        .createLoadIntent(this, PLAYLIST_FILENAME);

                                // The load intent is wrapped too, using a fresh request code from
                                // IdGenerator so it does not collide with the play PendingIntent;
                                // PendingIntents that differ only in extras would otherwise
                                // resolve to the same one.
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadIntent, 0));

                                // Called back when the cache download completes
                                PendingIntent result = PendingIntent.getService(this,
                                        playResultCode, serviceIntent, 0);

                                // Without a PendingIntent the download does not start and an error
                                // toast is shown.
                                if (result != null) {

                                    // A connected cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY and the PendingIntent starts
                                    // the cache service.
                                    if (audioCacheService != null) {
                                        // Download in background
                                        audioCacheService.startDownload(selectedItem.uri, false, true, result);
                                    } else {
                                        // Create an intent to download this track, then play it
                                        Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", result);
                                        startService(downloadIntent);

                                    }

                                    getEventPrefix();
                                    getString(R.string.Audio39260_activity_title);
                                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39260");

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Queues a download without playing afterwards, directly when the cache
                    // service is connected and by intent otherwise, under the same downloadable
                    // and not-live-stream rule.
                    case 12: {
                        // Download a track in the background
                        if (currentPlaylist != null) {
                            selectedItem = currentPlaylist.getItem(position);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                    startService(downloadIntent);

                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the connected cache service; there is no intent fallback
                    // here.
                    case 13: {
                        // Cancel download of an item
                        if (currentPlaylist != null && audioCacheService != null) {
                            selectedItem =
                                    currentPlaylist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the row and log the same event.
                    case 14: {
                        // Play a track
                        playTrack(position);

                        getEventPrefix();
                        getString(R.string.Audio39260_activity_title);
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39260");
                        break;
                    }
                    case 15: {
                        // Play a track
                        playTrack(position);

                        getEventPrefix();
                        getString(R.string.Audio39260_activity_title);
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39260");
                        break;
                    }
                    // Pauses only when this row is the service's current track on this same
                    // playlist, so pausing another row has no effect.
                    case 16: {
                        // Pause the track currently playing at position
                        if (audioService != null && currentPlaylist != null
                                && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                        break;
                    }
                    case 17: {
                        // Stop the track currently playing at position
                        if (audioService != null && currentPlaylist != null
                                && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                        break;
                    }
                    // For the playing row this seeks to 0 and resets the stored progress; for any
                    // other row only the stored progress is reset, which needs the cache service.
                    // The list is redrawn whenever something changed.
                    case 18: {
                        // Rewind the track at position
                        if (audioService != null && currentPlaylist != null) {
                            boolean updated = false;
                            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                    && currentPlaylist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Removes the cached file, directly or through a DELETE intent to the cache
                    // service.
                    case 19: {
                        // Delete the downloaded file of an item
                        if (currentPlaylist != null) {
                            selectedItem =
                                    currentPlaylist.getItem(position);
                            if (selectedItem != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selectedItem.uri);
                                } else {
                                    Intent deleteIntent =
                                            new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
                                    startService(deleteIntent);
                                }

                            }
                        }
                        break;
                    }
                    // Groups not listed here belong to the superclass.
                    default: {
                        return super.onContextItemSelected(item);
                    }

                }
            } else if (currentPlaylist != null) {
                // Show track info
                selectedItem = currentPlaylist.getItem(position);
                // Storing the item and showing the progress dialog is enough; onPrepareDialog for
                // that dialog starts the background fetch.
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Returned for every handled group, including cases whose preconditions failed and did
            // nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then either asks for WRITE_EXTERNAL_STORAGE (optionally after a
     * rationale dialog) or, when it is already granted, calls setAsSound at once. The asynchronous
     * path ends in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = item;

        // On devices where this permission is granted at install time the check passes directly
        // and no dialog appears.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The same listener serves both buttons of the rationale dialog and tells them
                // apart by which.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, read when the button is
                                // pressed, so the result callback can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio39260.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            // Declining, and any button other than the positive one, clears the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog with back or outside touch also clears the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
                return;

            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The result arrives in onRequestPermissionsResult, which keeps the pending values
            // until it has used them.
            return;
        }

        // Permission already granted
        switch (requestCode) {
            // Each request code maps to one RingtoneManager type; unknown codes do nothing.
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                setAsSound(item, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The request is finished here, so pending state is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows reason with OK and Cancel buttons that share one click listener; the cancel listener
     * covers dismissal without a button.
     */
    private void showPermissionRationale(String reason,
                                         final DialogInterface.OnClickListener okListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(reason).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles only the three sound request codes and hands any other code to the superclass. The
     * permission request is cancelled when grantResults is empty, and then nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including the ones passed to the superclass, so a stale index
        // never reaches a later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * app; onActivityResult picks up from there using the pending values stored here.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int item) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = item;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package uri opens the settings page for this application only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        // The result comes back in onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime check for this access, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called with stream metadata from a background listener. It clears the task and pending item
     * at once, then posts the dialog work to the UI thread through the handler.
     */
    void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No metadata, or the shared empty instance compared by reference, gives just
                    // the item title and no stream section.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line breaks, then "Song"; an empty song title leaves the item title
                        // alone.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedItem.title
                                    + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts, peak, maximum and bitrate follow on separate lines.
                        int stringID = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(stringID) + lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners)) + lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners)) + lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate));
                    }
                    // Streams have no artist, album or year, so those sections are hidden when the
                    // dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    // Setting the flag before showDialog lets onPrepareDialog fill the view and
                    // lets onSaveInstanceState record the scroll position.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends only on whether the uri differs from lastBadUrl.
                    if (isNewTrackUrl(selectedItem.uri)) {
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Invalid 7.html");

                }
            });
        }
    }

    /**
     * A null uri is never new; while lastBadUrl is null any non-null uri counts as new.
     */
    private boolean isNewTrackUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Creates the two managed dialogs; the framework calls onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // refilled after recreation and stops onSaveInstanceState from
                                // saving its scroll position.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            // An indeterminate progress dialog shown while metadata loads; its cancel listener
            // aborts the fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and forgets the item; removeDialog makes the next
                // request create a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text when the
     * value is null or empty. For the progress dialog, this is where the metadata fetch for
     * pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Nothing is filled unless the flag is set and the view exists; a restored dialog
            // relies on the texts saved in onSaveInstanceState.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description all follow the same pattern: empty
                // hides heading, divider and text together; a value shows all three.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null
                        || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored only when a description exists, because the
                        // restore sits inside the description branch.
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its
                            // content; scrolling before layout would have no content height to
                            // move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A local copy is captured because showTrackInfo and the listeners clear the field
            // before their posted runnables use the item.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {

                // Live streams query the stream for metadata unless their uri matches lastBadUrl,
                // in which case the dialog opens with the title alone.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewTrackUrl(pendingItem.uri)) {
                        // Ask Shoutcast for metadata about the track
                        this.pendingItem = pendingItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo item) {
                                showTrackInfo(pendingItem, item);
                            }
                        };
                        // The task gets the stream uri as its only parameter and is stored in
                        // metadataTask so cancelling the progress dialog or onDestroy can stop it.
                        StreamInfoTask streamMetadataTask =
                                new StreamInfoTask(new Audio39260$16(this, pendingItem));

                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }

                // Ask the file for metadata about the track
                this.pendingItem = pendingItem;
                // Runs when file metadata has been read; it clears task and pending item, then
                // posts the dialog update to the UI thread.
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public final void onMetadataLoaded(final TrackMetadata info) {
                        metadataTask = null;
                        Audio39260.this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // A metadata title is used only when it is non-empty;
                                    // otherwise the playlist title is shown.
                                    if (info != null && info.title != null && info.title.length() > 0) {
                                        trackInfoTitle = info.title;
                                    } else {
                                        trackInfoTitle = pendingItem.title;
                                    }
                                    // With no metadata at all these become empty strings, which
                                    // hides their sections.
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are read through an AssetFileDescriptor; any other item is handed to
                // FileInfoTask by uri.
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetMetadataTask =
                            new AssetInfoTask(listener);

                    metadataTask = assetMetadataTask;

                    try {
                        String fileName = pendingItem.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Assets open relative to the playlist folder when it is set: folder
                        // "audio" and uri "track1.mp3" give "audio/track1.mp3". A null or empty
                        // folder, or no playlist yet, uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        // openFd throws IOException when the asset cannot be opened at that path,
                        // which the catch below reports.
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exc) {
                        exc.printStackTrace();

                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    String message =
                                            getString(R.string.error_track_file_not_found,
                                                    pendingItem.title);
                                    Toast.makeText(Audio39260.this, message, Toast.LENGTH_LONG)
                                            .show();

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info",
                                            "Error (Asset not found)");
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items are read by uri on a background task.
                FileInfoTask fileMetadataTask =
                        new FileInfoTask(listener);

                metadataTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{pendingItem.uri});
                return;

            }

            // Reached when the progress dialog is prepared without an item, for example after the
            // item was already cleared; the dialog is removed and an error toast shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio39260.this, getString(R.string.error_track_not_found),
                                Toast.LENGTH_LONG).show();

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * After the write-settings screen returns, access is checked again instead of trusting the
     * result code; with access and a pending request the storage step continues, otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set, because a cancelled rationale dialog may already
                // have cleared them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Determine if the device has telephone service.
     *
     * @return true if the device is capable of supporting ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
        // counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone has telephony. Any failure shows a toast; success
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int item, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem selectedItem;
                // The index is validated first so getItem is never called with an out-of-range
                // position, for example one left over from before the playlist changed.
                if (currentPlaylist.isValidIndex(item)) {
                    selectedItem = currentPlaylist.getItem(item);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {

                    // A live stream has no file to store, so it cannot become a sound.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent =
                            new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);

                    // The service runs the change; its result comes back as a RINGTONE_SET or
                    // ERROR broadcast to SetRingtoneReceiver.
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSetTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to the text used in error toasts; callers pass only the
     * ringtone, notification and alarm constants, and any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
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

    /**
     * Create a string for sharing the given track
     *
     * @return the text to send to the share activity
     */
    private String buildShareText(AudioItem selectedItem) {
        // Builds "title (artist, album, year)" leaving out empty parts, then a space and the uri
        // for remote items; with no title it uses only the uri. Example: title "Track", artist
        // "Reader", no album, year "Y" gives "Track (Reader, Y)".
        String shareText = "";

        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasYear = year != null
                        && year.length() > 0;
                shareText += title;
                // The parentheses appear only when at least one of artist, album or year is
                // present, and commas go only between present values.
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                // Only remote items add their uri, so local asset or file paths are not shared.
                if (selectedItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += selectedItem.uri;
                }
            } else {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = selectedItem.uri;
                }
            }

        }
        // The result is always passed through the listening_to format, including when no title or
        // uri was found.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need the service; prev and
     * next fall back to moving the selection in the list when the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hands the current playlist to the service before playing, so the service
                    // plays this list even if it held another one.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                            trackIndex);
                    serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);

                    getEventPrefix();
                    getString(R.string.Audio39260_activity_title);
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio39260");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, prev and next are sent to the service;
                // otherwise only the highlighted row moves and the list is redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(previousIntent);
                } else if (currentPlaylist != null) {
                    // Move up a track in the list
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                } else if (currentPlaylist != null) {
                    // Move down a track in the list
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap always toggles between the
                // two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * refreshWhenReady, which onCreateOptionsMenu honours and onSaveInstanceState carries across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshWhenReady = false;
        } else {
            // Start the animation once the menu item exists
            refreshWhenReady = true;
        }
    }

    /**
     * Always clears refreshWhenReady, so a deferred request is dropped even when the menu item
     * does not exist.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshWhenReady = false;
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up on each call because onStop
     * clears the field; when the service is missing or on another playlist, everything resets to
     * the idle state.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state disables the seek bar, shows play, zeroes both times, shows the
            // no_track title and stops the blink.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {

                seekBar.setEnabled(true);

                // Without a track the bar stays enabled at position 0 and the labels are left as
                // they were.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view cache was cleared, no status
                    // exists, or the placeholder is shown, so status or error text set by
                    // broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current position of the player, or 0 if not playing
                    int curPos = audioService.getPosition();
                    // -1 from the service means no position, shown as 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set duration of the track
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater reschedules itself while the service plays, so one call here
                    // keeps the bar moving.
                    if (audioService.isPlaying()) {
                        startProgressUpdates();
                    }
                } else {

                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh; only user drags reach the
                // service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seeking is sent only when this playlist is playing, but the time label
                        // always follows the thumb, so a position can be previewed before
                        // playback.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // Show the time we selected, even if we're not playing yet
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
                // The pause button shows only if the service plays and holds this playlist.
                updatePlayPauseButtons(audioService.isPlaying());

            }

        }

    }

    /**
     * Asks the playlist manager to load the playlist file, passing the age limit in milliseconds.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long ageLimitMilliseconds) {
        // Start the playlist manager service, telling it to load the playlist
        Intent intent =
                new Intent(
                        "com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.action.LOAD",
                        null, this, Audio39260_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimitMilliseconds);

        this.startService(intent);

    }

    /**
     * Puts currentPlaylist into the manager's static slot, then starts the SAVE action naming the
     * playlist file.
     */
    private void savePlaylist() {

        Intent playlistIntent =
                new Intent(
                        "com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.action.SAVE",
                        null, this, Audio39260_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The playlist itself travels through the static slot; the intent only names the file.
        Audio39260_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // Tell the service to save the playlist
        this.startService(playlistIntent);
    }

    private void startProgressUpdates() {
        // Set a repeating progress updater
        if (seekBar != null) {
            // The first update comes one second later; the updater then repeats every 1000 ms
            // while playing.
            seekBar.postDelayed(progressUpdater, 1000L);
        }
    }

    /**
     * resume alone is not enough: the buttons show pause only when this playlist is the one in the
     * service.
     */
    private void updatePlayPauseButtons(boolean resume) {
        // Example: a Preparing broadcast passes true, so the pause button shows; a Paused
        // broadcast passes false, so play shows again.
        boolean playing = resume && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE is drawn in the primary color; SEQUENTIAL and any other mode reset the drawable and
     * use the accent color, matching the tints set in applyThemeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the primary
     * color, while OFF and any other mode use the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeat) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast object is reused, so fast taps replace its text instead of queueing a toast per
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

    // Set total length text at end of seekbar
    private void setTotalTimeText(String newTime) {
        // The time views are looked up once and cached; a missing view turns the update into a
        // no-op.
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }

    }

    // Sets the current time at the start of the seekbar
    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }

    }

    // Sets the title of the current track
    private void setTrackTitle(String newTitle) {
        // statusText is updated even when no title view is found, so it is still saved and
        // restored.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    // Returns the time display to normal
    private void stopBlink() {
        // Stops the blink and leaves the time visible; nothing changes until currentTimeView has
        // been looked up at least once.
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the cache service and a non-empty name; the file path comes from the service and the
     * file must exist on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives the audio service the given playlist, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens until both the service and the playlist exist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's playlist does not match currentPlaylist but is the same
                // playlist as the new one, the new playlist takes over the service's current
                // track.
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    // A different playlist in the service returns early, so it is neither changed
                    // nor replaced.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item equals the
                    // service's current item; otherwise the item is searched for in the new
                    // playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Looked up first by item, then by uri. Example: the service plays an
                            // item that sits at index 7 in the new playlist, so the new playlist's
                            // current index becomes 7.
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that stays -1 or falls out of range leaves the new playlist's
                    // current index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so it reports paused
                // or playing correctly.
                playlist.playbackState = audioService.getState();
            }
            // The service gets the new playlist whether or not its own playlist was null, and its
            // retry count is reset.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Updates the progress of the seekbar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the UI thread through seekBar.postDelayed. It reposts itself every 1000 ms
            // while the service plays, so the loop ends on its own when playback pauses or stops.
            if (audioService != null && seekBar != null) {
                int curPos = audioService.getPosition();
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormatter.format(curPos));
                } else {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText("0:00");
                }

                // Repeat update if still playing
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so a seek bar dropped in onStop no longer drives
                    // updates once the service stops playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Blinks the current time display
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible, giving the blink shown
            // while paused.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick, so the ticks alternate between hiding and
                // showing; stopBlink restores visibility directly.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Watches updates from intent broadcasts sent by the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen: a new playlist on LOADED or EXPANDED,
     * an expansion on NOT_LOADED, and spinner cleanup on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // A loaded playlist replaces currentPlaylist, is synced with the service, shown,
            // written back with savePlaylist, and the player UI refreshed.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {

                // Worked out before currentPlaylist is replaced, because the comparison must use
                // the old playlist. It is true when the service has no playlist or the old one,
                // and false without a service.
                boolean samePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Modes are read before the swap and then forced onto the loaded playlist, so the
                // stored user choice overrides the modes kept in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result through its static slot; a null slot leaves
                // everything unchanged.
                Playlist playlist = Audio39260_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Syncs before the view is refreshed, so a track the service is already
                    // playing stays highlighted in the new list.
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // When the service was on this playlist, it is handed the new object so both
                    // share one current index and state.
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    // The blink restarts when the service is paused on this playlist, since the
                    // earlier blink state belonged to the old playlist.
                    refreshPlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                    }
                }
                return;
            }

            // No usable saved playlist, so it is rebuilt from the resources.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                expandPlaylist();
                return;
            }

            // Same update as LOADED, but without saving and without refreshing the player UI,
            // because the expansion already saves after expanding.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {

                boolean samePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio39260_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist stops here on success.
                stopRefreshAnimation();
                return;
            }

            // For ERROR the status extra names a PlaylistStatus value; valueOf throws for any
            // other name. Only ERROR_EXPANDING stops the spinner; loading and saving errors are
            // ignored.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {

                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            // Make sure we finish the refresh animation
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Watches updates from intent broadcasts sent by the audio playback service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the controls in step with the audio service's broadcasts about state, position,
         * now-playing text and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            // Events are ignored unless the service is on this playlist, so playback from another
            // screen does not drive these controls.
            if (!isCurrentPlaylistPlaying()) {
                // Ignore events when the service is not playing our playlist
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(intentAction)) {

                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState value; a missing extra makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have cleared it. The
                    // title is blanked unless the placeholder is showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything from the service, which also restarts the
                    // progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the blink on the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row playing or paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            }

            // The seek bar moves to the reported position; 0 is used when the extra is missing.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Update the seekbar with the position we have jumped to
                    int seekPosition =
                            intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // Empty text becomes the no_track placeholder; non-empty text is blanked while the
            // service is stopped, unless the placeholder is showing.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackName =
                        intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if (trackName != null && trackName.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                } else {
                    trackName = getString(R.string.no_track);
                }

                // Display the new track title on the screen
                setTrackTitle(trackName);
                return;
            }

            // Error messages replace the track title; an ERROR broadcast without a message changes
            // nothing.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(intentAction)) {
                String errorMessage =
                        intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    // Handle AudioService connect and disconnect
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                // Stores the service, marks it bound and refreshes the controls, then reconciles
                // playlists: a service already on the same playlist lends its object to this
                // screen, an empty service receives currentPlaylist. Any pending auto-play runs
                // last.
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {

                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;

                    refreshPlayerUi();

                    // A service found paused on this playlist starts the blink at once, since no
                    // Paused broadcast will repeat.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                    }

                    if (currentPlaylist != null && audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null && serviceList.size() != 0) {
                            // Adopting the service's playlist object means its current index and
                            // state are shared with the service instead of copied.
                            if (currentPlaylist.isSamePlaylist(serviceList)) {
                                // Use the service's playlist since it is the same one
                                currentPlaylist = serviceList;

                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);

                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(serviceList);
                                }
                            }
                        } else {
                            // A service without a playlist, or with an empty one, gets this
                            // screen's playlist.
                            audioService.setPlaylist(currentPlaylist);
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                        }

                        // Covers a playlist that existed before the binding completed;
                        // refreshPlaylistView covers the opposite order.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingAutoPlay = false;
                        } else if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }

                    // Indicators are redrawn from the stored preferences after the connection.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                }

                // Only clears serviceBound; audioService keeps its reference, so playTrack can
                // notice and bind again.
                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    // Handle AudioCacheService connect and disconnect
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;

                    // Tell the service what files to use
                    audioCacheService.changeFile("audio_cache.dat");
                    // Merges this screen's cache file into the shared file set just above and
                    // removes it.
                    audioCacheService.mergeAndDelete(CACHE_FILENAME);
                }

                // Clears the bound flag and drops trackLoader.
                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    trackLoader = null;
                }
            };

    // Task for synchronizing the cache states with the playlist
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads currentPlaylist and both
         * services through it on a background thread.
         */
        Audio39260 activity;

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every row and makes the cache service's records agree with the files on disk, the
         * cache settings and the service's current track. Returns whether any record changed; the
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean updated = false;

            // Nothing is checked without a playlist or the cache service.
            if (playlist != null && activity.audioCacheService != null) {
                // keep is the cache setting; with it off, cached files stop counting as local.
                // autoDownload decides whether queued rows start downloading.
                boolean keep = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), and the per-row status block below is skipped because
                    // samePlaylist is false.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.currentPlaylist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            // Rows the cache service does not track are left alone by the cache
                            // checks.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A row marked cached loses its mark if caching is off or the file
                                // is gone; a DOWNLOADED row without the mark gains it if the file
                                // is kept, otherwise it is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(keep && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Track should no longer be marked as local
                                        activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Start queued downloads if automatic downloading is on
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading when auto-download is on and the
                                // item is downloadable and not a live stream. Rows marked PLAYING
                                // or STREAMING that are no longer the service's track become
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentTrack)) {
                                    // The track is no longer playing
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current row is marked STREAMING, PLAYING or PAUSED to
                            // match the service; when the service is neither playing nor paused
                            // the row is left as it is and not counted as an update.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }

                        }
                    }

                } else {
                    // Without the audio service only cache flags and DOWNLOADED states are
                    // checked; playback states are left untouched.
                    int playlistSize = activity.currentPlaylist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached row whose file is still kept is skipped; otherwise its
                                // mark is cleared.
                                if (cacheItem.cached) {
                                    if (keep && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    // Only DOWNLOADED rows are examined here; they gain the cached
                                    // mark or are reset to NONE, the same rules as in the branch
                                    // above.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keep && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this task's untyped AsyncTask signature returns Object,
            // which onPostExecute casts back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
