/*
 * Runs the playlist screen for one set of audio tracks: a RecyclerView of tracks above a panel of
 * music controls. The screen binds to AudioService from onStart to onStop. It listens for local
 * broadcasts from three senders: the audio service for state, position and title changes, the
 * ringtone service, and Audio39305_PlaylistManager for load, expand, save and error results. The
 * playlist is either built at once from parallel resource arrays or loaded, expanded and saved in
 * the background by the playlist manager, then shared with the service so both work on the same
 * tracks. Shuffle and repeat modes are stored in shared preferences. A context menu can set a
 * track as a ringtone, notification or alarm sound after a chain of permission steps, share it, or
 * show a track-info dialog filled by background metadata tasks.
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
 * Acts as its own click listener for the control buttons and as both listeners of the
 * PlaylistAdapter that updateAdapter creates. Control clicks, row taps and row context menus
 * therefore all land in the methods below.
 */
public class Audio39305 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    ///////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////

    private static final String PLAYER_STATE = "playerState";
    /**
     * Together with PLAYER_STATE, these are the keys under which savePlaylistState writes the
     * playlist's playback state name and current index into this activity's private preferences,
     * next to the "listIndex" scroll position.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog starts the metadata
     * fetch. DIALOG_TRACK_INFO is the result dialog, which shows the trackInfo* fields that the
     * fetch fills in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_SET_SETTINGS = 50;
    /**
     * Used as a context menu group id. onContextItemSelected switches on the group id, so this
     * value must stay distinct from every CONTEXTMENU_ constant in the switch.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * These four group ids are also passed as permission request codes to
     * ActivityCompat.requestPermissions and matched again in onRequestPermissionsResult. None of
     * them may be -1, which the permission fields use to mean no request is pending.
     */
    private static final int CONTEXTMENU_SET_RINGTONE         = 1;
    private static final int CONTEXTMENU_SET_NOTIFICATION     = 2;
    private static final int CONTEXTMENU_SET_ALARM            = 3;
    private static final int CONTEXTMENU_SHARE                = 4;

    /**
     * Further context menu group ids handled in onContextItemSelected. As with the ones above, the
     * menu item's id carries the list position of the row the action applies to.
     */
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY    = 11;
    private static final int CONTEXTMENU_DOWNLOAD             = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD      = 13;
    private static final int CONTEXTMENU_PLAY_TRACK           = 14;
    private static final int CONTEXTMENU_PLAY_NOW             = 15;
    private static final int CONTEXTMENU_PLAY_NEXT            = 16;
    private static final int CONTEXTMENU_PLAY_LAST            = 17;
    private static final int CONTEXTMENU_REMOVE_FROM_QUEUE    = 18;
    private static final int CONTEXTMENU_DELETE_FILE          = 19;

    ///////////////////////////////////////////////////////////////
    // Static fields
    ///////////////////////////////////////////////////////////////

    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    private static boolean initialFlag = true;

    ///////////////////////////////////////////////////////////////
    // Instance fields
    ///////////////////////////////////////////////////////////////

    private int controlsBackgroundColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Code runs with it null
     * between onStart and the connection callback, which is why each use checks it first.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop. A null
     * value means not registered, which keeps onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only when cacheServiceConnection connects. While it is null, download and delete
     * requests are sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so a second onStart before the callback does not bind again. onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Both receivers follow the same register-in-onStart and unregister-in-onStop pattern as
     * audioServiceReceiver, with null meaning unregistered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Fetched in onCreate, before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop, so a running sync stops touching the cache service once the
     * screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated body of the track-info dialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * State of the track-info dialog. Every field is written to the instance bundle and read back
     * in onCreate, so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is being fetched; non-null means a fetch is in progress. It is
     * saved as a parcelable, so a recreated progress dialog can restart the fetch, and it makes
     * onCreate treat the screen as paused.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled in onDestroy and when the user cancels the
     * progress dialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose info request reported an error. A stream with this uri is
     * not queried again, and its dialog is shown without listener data. It is volatile so a write
     * from one thread is seen by reads on another.
     */
    volatile String lastBad7Html;

    /**
     * Whether the track list must be expanded by the playlist manager rather than built directly
     * from resources. It decides the path taken in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both the playlist and the service are available (updateAdapter
     * or onServiceConnected) plays track 0.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu. It is null before the menu is created and when
     * needRefreshAction removed it; hideRefreshAction and showRefreshAction then only record a
     * flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The OK button and cancelling clear it, and
     * onCreate uses it to avoid reloading the playlist under an open dialog.
     */
    boolean showingTrackInfo;
    /**
     * Replaced by playlist manager broadcasts, and by the service's own instance when the service
     * already holds the same playlist.
     */
    private Playlist playlist;
    private MetadataLoader metadataTask;
    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string to decide whether a new title may overwrite the current one.
     */
    private String statusText;
    /**
     * Views found lazily on first use and kept. onStop clears trackTitleView and seekBar so they
     * are looked up again after the screen returns.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Only one of these two is visible at a time; setPlayButtonsVisible decides which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ListNames.getName to name the playlist in share text when no track text is
     * available.
     */
    int currentTrackType = -1;

    /**
     * The pending set-sound action and list position, kept across the rationale dialog, the
     * runtime permission request and the write-settings screen. -1 in either means nothing is
     * pending.
     */
    private int permissionRequestType = -1;
    private int permissionItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so fast repeated toggles replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    // Colors start out unset until the theme colors are applied.
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Each flag gates both adding the matching context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = true;

    private boolean blinkState = false;             // false=visible, true=invisible

    /**
     * Created during activity construction, so it posts to the main thread. Task callbacks use it
     * to move their dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed by
     * updateAdapter or onServiceConnected, whichever first finds both the playlist and the
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////
    // Overridden Methods
    ///////////////////////////////////////////////////////////////

    /*******************************************************************
     * Determines whether the ad helper is used for this activity.
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return adHelper.isEnabled(this, "none");
    }

    /*******************************************************************
     * Gets the array of classes associated with this activity.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*******************************************************************
     * Gets the title of the activity.
     */
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39305_activity_title);
    }

    /*******************************************************************
     * Sets the activity layout.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /*******************************************************************
     * Called when activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the layout through setContentLayout, so the views looked up below
        // exist only after this call.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int appTitle = R.string.Audio39305_activity_title;

        setActivityTitle(appTitle);

        // Install the music control panel.

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        // The null checks let these buttons be found once and kept; setPlayButtonsVisible uses the
        // same lazy lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Every control button routes to onClick, which tells them apart by view id; a button
        // missing from the layout is skipped.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The recycler is used without a null check, so the layout must contain it. Fixed size
        // lets RecyclerView skip relayout of the list itself when item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the restored state shows an open track-info dialog or a fetch in
        // progress; that forces a maximum age of 0 in the playlist load below.
        boolean paused = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            paused = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means the progress dialog was up; the system recreates it,
            // and onPrepareDialog restarts the fetch for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                paused = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status line straight back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Read only on a fresh launch, so recreating the activity, for example on rotation, does
        // not start the auto-play track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation; nothing starts playback automatically unless autoPlayTrack is
        // set.
        startPlaybackPending = false;

        // When the playlist manager is idle the playlist is either requested from it or built in
        // place. When it is busy, the screen waits for its broadcast instead.
        if (!Audio39305_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track type and file resource arrays; the resulting
            // list arrives later through a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39305_track_types, R.array.Audio39305_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Pass 0 if showing a dialog, otherwise reload only after 24 hours.

                long maxAge = (!showingTrackInfo && !paused) ? 24 * 3600 * 1000 : 0;
                // The maximum age is 24 * 3600 * 1000 = 86,400,000 ms, the same value onRestart
                // passes as a literal; 0 is passed when a dialog was open or a fetch was pending.
                loadPlaylist(maxAge);
            }
            else
            {
                // Builds the list directly from the parallel file, title, description and type
                // arrays, so entry i of each array describes the same track.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39305/playlist_341749_214224_39305";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio39305_track_files,
                        R.array.Audio39305_track_titles, R.array.Audio39305_track_descriptions,
                        R.array.Audio39305_track_types);
                // The shuffle and repeat modes come from the shared preferences, so the list opens
                // in the mode the user last picked.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Installs the adapter at once, since no broadcast will deliver this playlist.
                updateAdapter();
            }
        }
        else
        {
            // The PlaylistManager is running.

            if (savedInstanceState == null)
            {
                // Only on a fresh start; a restored instance keeps the expandable and refresh
                // flags from its bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39305_track_types, R.array.Audio39305_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Hide the refresh button.

            if (Audio39305_PlaylistManager.isExpanding(this))
                hideRefreshAction();
        }

        // Hardware volume keys adjust music volume on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded here for later comparison.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /*******************************************************************
     * Applies the theme colors to the music controls.
     *
     * @param newSecondaryColor The new primary color, or -1 to take it from the theme.
     */
    private void applyThemeColors(int newSecondaryColor)
    {
        // The parameter is used as the new primary color. -1 asks for the toolbar theme's primary
        // color, and without such a theme the current primaryColor is kept. Because -1 is the
        // sentinel, the ARGB value 0xFFFFFFFF cannot be applied through this parameter.
        int newPrimaryColor;

        if (newSecondaryColor == -1)
        {
            int myThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (myThemeResId != 0)
                newPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, myThemeResId));
            else
                newPrimaryColor = primaryColor;
        }
        else
            newPrimaryColor = newSecondaryColor;

        primaryColor = newPrimaryColor;
        // The secondary color starts equal to the primary. When a toolbar theme exists it is
        // derived from the primary by ThemeUtils.
        secondaryColor = newPrimaryColor;

        int myThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (myThemeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, myThemeResId),
                    newPrimaryColor);

        // Play, pause, previous, next and the two time fields get the primary color. The shuffle
        // and repeat indicators get the secondary color, until updateShuffleButton and
        // updateRepeatButton tint an active mode with the primary color.
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setTextColor(primaryColor);

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null)
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null)
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null)
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }

    /*******************************************************************
     * Applies the background color of the music controls and the theme color.
     *
     * @param newBackgroundColor The background color, or -1 to leave it unchanged.
     * @param newThemeColor      The theme color.
     */
    @Override
    protected final void applyColors(int newBackgroundColor, int newThemeColor)
    {
        // A background of -1 leaves the panel color alone. The theme color is forwarded unchanged,
        // so -1 there also means take the color from the theme.
        if (newBackgroundColor != -1)
        {
            controlsBackgroundColor = newBackgroundColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null)
                controlsView.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(newThemeColor);
    }

    /*******************************************************************
     * Gets the analytics event prefix for the activity.
     */
    private static String getEventPrefix()
    {
        // Returns "audio_event": the lower-cased category followed by a fixed suffix.
        return ("Audio").toLowerCase() + "_event";
    }

    /*******************************************************************
     * Called when Android starts the activity's life cycle after onCreate().
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a change made in the settings takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding creates the service if needed. The connection callback arrives later, so
        // audioService is still null for the rest of this method.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            // The START action carries player type 0, the same value sent with the play intents
            // elsewhere in this activity.
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver handles all five service broadcasts; TRACK_CHANGED is accepted by the
        // filter and then ignored in onReceive.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Receives the result of a SetRingtoneService request started by setTrackAsSound.
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        // Receives the results of load, expand and save requests sent by loadPlaylist,
        // expandPlaylist and requestPlaylistSave.
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Refresh the music controls in case the service bound before the receiver was created.

        updateMusicControls();
    }

    /*******************************************************************
     * Called when Android starts the activity again after it has been stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, an expandable list is checked against the manager's
        // status. EXPANDED starts another expansion, SAVED reloads the list if the cached copy is
        // under 24 hours old, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio39305_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
            }
        }
    }

    /*******************************************************************
     * Called just before the activity starts interacting with user.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /*******************************************************************
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /*******************************************************************
     * Called when Android puts the activity in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and playback state each time the screen leaves the foreground,
        // before onStop can run.
        savePlaylistState();

        // Set to true in onRetainCustomNonConfigurationInstance and cleared here.
        configChanging = false;
    }

    /*******************************************************************
     * Loads the content ad again.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        // Show the ad.

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*******************************************************************
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is handed to the manager for saving unless the manager is already
        // saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio39305_PlaylistManager.isSavingOrExpanding(this))
                requestPlaylistSave();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only after a completed connection. Clearing bindRequested lets the
        // next onStart bind again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are removed so no broadcast reaches this screen while it is stopped; onStart
        // registers new ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references forces a fresh lookup. updateMusicControls also treats a null
        // title view as permission to rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed; an expansion still running is shown again through the
        // isExpanding check in onCreate when the screen is rebuilt.
        showRefreshAction();
    }

    /*******************************************************************
     * Called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled so its callbacks do not post dialog work to a destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the periodic time toggling so the blink runnable stops firing.
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    /*************************************************************
     * Called prior to destroying an activity for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only reached for configuration changes, which lets later code tell a rotation from a
        // real exit until onPause resets the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /*******************************************************************
     * Saves UI and app state for the current instance of the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is in progress; onCreate reads a missing key as no pending
        // item.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so the restored dialog scrolls back
        // to where the user was.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /*******************************************************************
     * Restores the saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*******************************************************************
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the list from the resource arrays. First an empty playlist
        // holding only the path, modes and owner class is set as the manager's current playlist.
        // The intent then carries the resource ids, the JSON file name and a save-after-expanding
        // flag. The result comes back as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39305_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39305/playlist_341749_214224_39305";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39305_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39305_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39305_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39305_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39305_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39305_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the progress state until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        hideRefreshAction();
    }

    /*******************************************************************
     * Updates the list adapter with the current track listing.
     */
    private void updateAdapter()
    {
        // Does nothing until onCreate has found the recycler.
        if (recyclerView == null)
            return;

        // Initialize the adapter if necessary.

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39305));
        else
        {
            // Later calls swap the playlist into the existing adapter, which keeps the adapter's
            // listeners.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position.

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start the first track if necessary.

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // The track is started only when the service is stopped, or paused on a different
                // playlist. For example, with the service paused on this same playlist,
                // autoPlayTrack is cleared without playing, so the user's paused track is kept.
                boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (startPlaybackPending)
            {
                boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying))
                    playTrack(0);
            }

            // Cleared whether or not playback was started, so the request is not retried when the
            // adapter is next updated.
            startPlaybackPending = false;
        }
    }

    /*******************************************************************
     * Called when a track in the list is selected.
     */
    @Override
    public final void onItemClick(int selectedTrack)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (selectedTrack < 0)
            return;

        playTrack(selectedTrack);

        // Log event.

        String eventPrefix = getEventPrefix();
        String title = getString(R.string.Audio39305_activity_title);

        String eventCategory = "Audio";
        String eventAction = "Play";
        String eventLabel = "Audio39305";

        // Logs a play event with the "Audio" category and this screen's label.
        Analytics.trackEvent(eventCategory, eventAction, eventLabel);
    }

    /*******************************************************************
     * Starts playing the specified track.
     *
     * @param selected The index of the track.
     */
    private void playTrack(int selected)
    {
        // Make the selected track the current one.

        if (playlist != null)
            playlist.setCurrentIndex(selected);

        // The item is taken from the adapter. If there is none at that position the method returns
        // here, after the playlist's current index has already been moved.
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(selected);

        if (item == null)
            return;

        // Start the service if necessary.

        if (audioService != null)
        {
            // The service gets this activity's playlist, a zero retry count and auto-resume off,
            // then a play intent carrying the track index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", selected);
            startService(intent);
            // Clearing the title view lets updateMusicControls replace the old title with the new
            // track's text.
            trackTitleView = null;

            // audioService is non-null here, so serviceBound is false only after
            // onServiceDisconnected, which leaves audioService set; the service is then bound
            // again with the same intent.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateMusicControls();
        }
    }

    /*******************************************************************
     * Gets a shared preference instance for AudioActivity preferences.
     */
    private SharedPreferences getPrefs()
    {
        // The shuffle and repeat modes live in this named preferences file, separate from the
        // activity-private preferences that hold the scroll position.
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /*******************************************************************
     * Sets the repeat mode.
     *
     * @param repeatMode The repeat mode.
     * @param message    An optional status message to show. Pass null for no message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode is applied to the service, the local playlist and the indicator, then stored;
        // commit writes synchronously before returning.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatButton(repeatMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message means no toast, which is how menu selections change the mode
        // quietly.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /*******************************************************************
     * Sets the playlist mode.
     *
     * @param playlistMode One of the playlist mode values.
     * @param message      An optional message (else pass null or empty).
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
        // The local list is reshuffled each time SHUFFLE is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        // The service's list is reshuffled only when its order differs from the local one. If the
        // service holds the same instance, it was just shuffled above, so hasSameOrder is true and
        // it is not shuffled twice. With no local playlist the lists count as equal.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean playlistIsSame = (playlist != null) ?
                        servicePlaylist.hasSameOrder(playlist) : true;

                if (!playlistIsSame)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(playlistMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /*******************************************************************
     * Gets the repeat mode from the preferences.
     *
     * @return One of the repeat mode values.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // A missing key yields OFF. valueOf returns a constant or throws on an unknown name, so
        // the fallbacks below run only when getPrefs returns null.
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /*******************************************************************
     * Gets the playlist mode from the preferences. If preferences are
     * unavailable, returns the playlist mode from the playlist, and if
     * that is unavailable gets the playlist mode from the service.
     *
     * @return the playlist mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode: a missing key yields SEQUENTIAL, and an unknown stored
        // name makes valueOf throw.
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /*******************************************************************
     * Saves playlist state to preferences.
     */
    private void savePlaylistState()
    {
        // Nothing is saved until the layout manager exists.
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, for example in an empty list,
            // and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The playback state and current index are written only when a playlist is
                        // loaded; commit writes them synchronously.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /*******************************************************************
     * Called when the Action Bar options menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu resource into the app header.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the action bar with its share icon.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. A hide request made before the
        // menu existed is applied now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                hideRefreshAction();
        }
        else
        {
            // Without a refresh item, hideRefreshAction and showRefreshAction only update the
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class, which returns the value reported to the
        // system.
        return super.createOptionsMenu(inflater, menu);
    }

    /*******************************************************************
     * Called before showing the option menu.
     * <br><br>
     * Sets check marks for the playlist mode and repeat mode menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check marks are set from the stored modes each time the menu opens, so changes made
        // through the indicator buttons show up too.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int checkedID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem(checkedID);

                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedID;

                // Any unknown repeat mode is shown as off.
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        checkedID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedID = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(checkedID);

                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*******************************************************************
     * Called when an Action Bar option is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here fall through to the base class in the final return.
        boolean itemHandled = false;

        switch (item.getItemId())
        {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes are taken only once a playlist is loaded; otherwise the item goes
                // to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so updateAdapter can
                // scroll back to it.
                savePlaylistState();

                expandPlaylist();

                // Log event.

                String eventPrefix = getEventPrefix();
                String title = getString(R.string.Audio39305_activity_title);

                String eventCategory = "Audio";
                String eventAction = "Refresh";
                String eventLabel = "Audio39305";

                // Logs the refresh twice, once with this screen's label and once with a null
                // label.
                Analytics.trackEvent(eventCategory, eventAction, eventLabel);

                eventLabel = null;

                Analytics.trackEvent(eventCategory, eventAction, eventLabel);

                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            // Sends the service's stop action; with no service bound the item is still reported as
            // handled.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;
            case R.id.share:
            {
                // Share text is built in order of preference. First the service's now-playing text
                // (unless it is the no-track placeholder), with a remote track's uri appended
                // after a space. Next, when the service has no track, the local current item.
                // Last, when the text is still empty, the playlist name.
                String contentText = "";

                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        contentText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if ((track != null) && track.isRemote())
                    {
                        if (contentText.length() > 0)
                            contentText += " ";

                        contentText += track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    contentText = buildNowPlayingText(playlist.getCurrentItem());

                // Falls back to the playlist name from ListNames when no track text was found.
                if (contentText.length() == 0)
                {
                    String playlistTitle = ListNames.getName(this, currentTrackType);
                    contentText = getString(R.string.listening_to, playlistTitle);
                }

                // Sends the text as a plain-text share intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contentText);
                startActivity(intent);
                itemHandled = true;
                break;
            }
        }

        // true stops further handling; false lets the base class handle the item.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /*******************************************************************
     * Indicates if this activity's playlist is the one loaded in the service.
     *
     * @return True if the service has this playlist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // True only when both exist and the service's playlist is the same list as this one.
        // Broadcast handling, button states and the seek bar are all gated on it, so another
        // screen's playback leaves this one idle.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /*******************************************************************
     * Populates the context menu for an audio item.
     *
     * @param menu     The context menu having this method invoked against it.
     * @param position The adapter position for the selected item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // A position outside the playlist yields no menu.
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            // Each entry uses its action as the group id and the row position as the item id;
            // onContextItemSelected decodes both.
            menu.setHeaderTitle(item.title);

            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires a phone; hasTelephony counts an unknown device as one.
        if (canSetRingtone && hasTelephony())
            menu.add(CONTEXTMENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (canSetNotificationSound)
            menu.add(CONTEXTMENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        if (canSetAlarmSound)
            menu.add(CONTEXTMENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

        if (canShare)
            menu.add(CONTEXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /*******************************************************************
     * Handles item selection for a context menu. The group ID of the
     * menu item identifies the action and the item ID the list position.
     *
     * @param item The context menu item selected.
     * @return True to consume the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selectedIndex = item.getItemId();                // the list position set by populateContextMenu()

        // An item id of NO_POSITION carries no row, so it is handed to the base class.
        if (selectedIndex == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        AudioItem audioItem;
        Intent intent;

        switch (item.getGroupId())
        {
            // Setting a sound first needs the write-settings permission (checked through
            // canWriteSettings) and then the storage permission. requestStoragePermissionAndSet
            // does the storage step and the final set.
            case CONTEXTMENU_SET_RINGTONE:
                if (!canSetRingtone)
                    break;

                if (canWriteSettings())
                    requestStoragePermissionAndSet(CONTEXTMENU_SET_RINGTONE, selectedIndex);
                else
                    requestWriteSettingsPermission(CONTEXTMENU_SET_RINGTONE, selectedIndex);

                break;

            case CONTEXTMENU_SET_NOTIFICATION:
                if (!canSetNotificationSound)
                    break;

                if (canWriteSettings())
                    requestStoragePermissionAndSet(CONTEXTMENU_SET_NOTIFICATION, selectedIndex);
                else
                    requestWriteSettingsPermission(CONTEXTMENU_SET_NOTIFICATION, selectedIndex);
                break;

            case CONTEXTMENU_SET_ALARM:
                if (!canSetAlarmSound)
                    break;

                if (canWriteSettings())
                    requestStoragePermissionAndSet(CONTEXTMENU_SET_ALARM, selectedIndex);
                else
                    requestWriteSettingsPermission(CONTEXTMENU_SET_ALARM, selectedIndex);
                break;

            case CONTEXTMENU_SHARE:
                if (!canShare)
                    break;

                // Share text for a row comes from buildNowPlayingText, with the playlist name as a
                // fallback when it is empty.
                intent = null;
                String contentText = "";

                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedIndex);

                    if (audioItem != null)
                    {
                        contentText = buildNowPlayingText(audioItem);

                        if (contentText.length() == 0)
                        {
                            String playlistTitle = ListNames.getName(this, currentTrackType);
                            contentText = getString(R.string.listening_to, playlistTitle);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, contentText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);

                break;

            // Downloads a track and then starts playing it. Live streams and items that are not
            // downloadable are skipped.
            case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedIndex);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next.
                        // PendingIntent matching ignores extras, so reusing a code would hand back
                        // an earlier intent with an older track index.
                        int pendingIntentId = IdGenerator.next();

                        Playlist trackPlaylist = playlist;
                        String title = audioItem.title;

                        // Create a pending intent to start playback of the selected item.

                        Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                        if (trackPlaylist != null)
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", trackPlaylist.id);

                        // The manager prefix and a PendingIntent that loads the saved JSON
                        // playlist are passed along, so the service can rebuild the playlist for
                        // the given id if it does not hold it.
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39305_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);

                        // Pass an intent that lets the service load the playlist.

                        String playlistFilename = "Audio39305_playlist.json";
                        Intent loadIntent = Audio39305_PlaylistManager.createLoadIntent(this, playlistFilename);
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent playPending = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                        // When the cache service is bound the download starts by a direct call;
                        // otherwise a DOWNLOAD intent carries the same uri and the autoplay
                        // PendingIntent.
                        if (playPending != null)
                        {
                            // Download the file. If the cache service is bound, call it directly,
                            // otherwise send a download request.

                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, playPending);
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }

                            // Log event.

                            String eventPrefix = getEventPrefix();
                            String eventDetail = getString(R.string.Audio39305_activity_title);

                            String eventCategory = "Audio";
                            String eventAction = "Play";
                            String eventLabel = "Audio39305";

                            Analytics.trackEvent(eventCategory, eventAction, eventLabel);

                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Download without autoplay, by direct call when bound or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case CONTEXTMENU_DOWNLOAD:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedIndex);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXTMENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one, nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    audioItem = playlist.getItem(selectedIndex);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case CONTEXTMENU_PLAY_TRACK:
            case CONTEXTMENU_PLAY_NOW:
                // Row-menu play behaves like tapping the row, including the play event.
                playTrack(selectedIndex);

                // Log event.

                String eventPrefix = getEventPrefix();
                String eventDetail = getString(R.string.Audio39305_activity_title);

                String eventCategory = "Audio";
                String eventAction = "Play";
                String eventLabel = "Audio39305";

                Analytics.trackEvent(eventCategory, eventAction, eventLabel);
                break;

            case CONTEXTMENU_PLAY_NEXT:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentPlaylistPlaying && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXTMENU_PLAY_LAST:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentPlaylistPlaying && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXTMENU_REMOVE_FROM_QUEUE:
                boolean ok = false;

                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentPlaylistPlaying && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(selectedIndex), 0);

                        ok = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(selectedIndex), 0);

                            ok = true;
                        }
                    }

                    if (ok)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case CONTEXTMENU_DELETE_FILE:
                // The cached copy is deleted by direct call when the cache service is bound,
                // otherwise by a DELETE intent carrying the uri.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedIndex);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(selectedIndex);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // The item is stored before showDialog, because onPrepareDialog for
                        // DIALOG_GET_TRACK_INFO reads pendingItem to start the fetch.
                        pendingItem = audioItem;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            default:
                // Unknown groups go to the base class; every handled group returns true below.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /*******************************************************************
     * Checks the write storage permission and sets the sound if granted.
     * Otherwise requests the permission, showing the rationale first if
     * needed. Cancelling the dialog clears the pending request.
     *
     * @param requestType Identifies the requested action.
     * @param itemIndex   The list position of the selected item.
     */
    private void requestStoragePermissionAndSet(int requestType, int itemIndex)
    {
        // The request is stored in fields because its outcome arrives later, through the dialog
        // listener, onRequestPermissionsResult or onActivityResult.
        permissionRequestType = requestType;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String explanation = getString(R.string.file_save_permission_request);

                // The rationale dialog is shown when the system reports that the user declined
                // before. OK makes the real request, and cancel, back or dismissal clear the
                // pending fields.
                showPermissionDialog(explanation,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field as the request code, read at the
                                        // moment the user presses OK.
                                        ActivityCompat.requestPermissions(Audio39305.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Permission is already held, so the sound is set at once and the pending request is
            // cleared.
            switch (requestType)
            {
                case CONTEXTMENU_SET_RINGTONE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXTMENU_SET_NOTIFICATION:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXTMENU_SET_ALARM:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestType = -1;
            permissionItemIndex = -1;
        }
    }

    /*******************************************************************
     * Shows a permission dialog with the specified explanation.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)       // for both buttons
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*******************************************************************
     * Handles the result of a permission request. Sets the sound if the
     * permission was granted.
     *
     * @param requestCode  The application-defined request code.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the context menu action constant. grantResults is empty when the
        // request was interrupted, which counts as denial. If the activity was recreated in
        // between, permissionItemIndex is -1, and setTrackAsSound answers with its
        // could-not-get-item toast.
        switch (requestCode)
        {
            case CONTEXTMENU_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXTMENU_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXTMENU_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared whatever the outcome, including request codes handled by the base class.
        permissionRequestType = -1;
        permissionItemIndex = -1;
    }

    /*******************************************************************
     * Asks the user to grant the write settings permission in the
     * system settings screen.
     *
     * @param requestType Identifies current action.
     * @param itemIndex   The list position of the selected item.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex)
    {
        // The pending action is stored so onActivityResult can continue it when the user comes
        // back from the settings screen.
        permissionRequestType = requestType;
        permissionItemIndex = itemIndex;

        String explanation = getString(R.string.write_settings_permission_request);

        showPermissionDialog(explanation,

                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package; the
                                // answer arrives in onActivityResult under REQUEST_SET_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, REQUEST_SET_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /*******************************************************************
     * Gets whether the app may write system settings.
     *
     * @return true if permission is granted, false otherwise.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 (M) the write-settings permission is granted at install time, so true is
        // returned without a check.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /*******************************************************************
     * Shows track info for an audio item.
     *
     * @param item      The selected AudioItem instance.
     * @param shoutcast ShoutcastInfo instance that has the listener data.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
    {
        // Pending state is cleared first, so the fetch counts as finished even before the posted
        // runnable runs.
        pendingTask = null;
        pendingItem = null;

        // The dialog work is posted to the main-thread handler because this can be called from a
        // task callback.
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next track-info
                    // request builds a fresh one.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by reference, so it must return one shared
                    // instance for this check to match it.
                    if ((shoutcast == null) || (shoutcast == ShoutcastInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A non-empty stream title goes under the item title after a blank line;
                        // for example "Station" and "Song" give "Station", an empty line, then
                        // "Song".
                        String nl = System.getProperty("line.separator");

                        String streamTitle = shoutcast.getSongTitle();

                        if ((streamTitle.length() > 0))
                            trackInfoTitle = item.title + nl + nl + streamTitle;
                        else
                            trackInfoTitle = item.title;

                        // The listener text has five lines: online or offline (any non-zero status
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = getString((shoutcast.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
                                        shoutcast.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }

                    // Stream items have no artist, album or year, so those rows are cleared and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Log an event for this interaction.

                    String eventAction;
                    String eventCategory = "Audio";
                    String eventLabel = item.uri;

                    if (hasNewLastBadHtml(eventLabel))
                        eventAction = "Valid 7.html";
                    else
                        eventAction = "Invalid 7.html";

                    Analytics.trackEvent(eventCategory, "Show Track Info", eventAction);
                }
            });
    }

    /*******************************************************************
     * Determines whether the specified URL differs from lastBad7Html.
     *
     * @param url The URL to check.
     */
    private boolean hasNewLastBadHtml(String url)
    {
        // False for a null url. True when the url is not the one that last failed; only one failed
        // uri is remembered, so if stream A fails and then stream B fails, A is queried again.
        return (url != null) && !url.equals(lastBad7Html);
    }

    /*******************************************************************
     * Creates a dialog with the specified ID.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog pdlg;

        switch (id)
        {
            // The inflated view is kept in trackInfoView, since onPrepareDialog fills it each time
            // the dialog is shown.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int b)
                            {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // An indeterminate spinner shown while track info is fetched. Cancelling it stops
                // the task and removes the dialog, so the next request creates it again.
                pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = pdlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /*******************************************************************
     * Prepares a dialog for display. Fills in the track information
     * dialog, or starts getting the track information.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The rows are filled only while the flag is set; the stored fields stay intact when
            // the dialog is closed.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                // The artist, album, year, listener and description sections each have a heading,
                // a divider and a text view; all three are shown together when the field has text
                // and hidden with GONE when it is empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album section, same rule as the artist section.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year section, same rule as the artist section.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Listener section, filled only for live streams by showTrackInfo.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description section; it also restores the saved scroll offset.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted because the new text is not laid out yet; scrolling
                        // at once would be limited to the old content height.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The fetch is started here, on each showing of the progress dialog, so a dialog
            // rebuilt after recreation restarts it from the saved pending item.
            final AudioItem item = pendingItem;

            // With no pending item there is nothing to fetch, for example when the progress dialog
            // is restored without one. The dialog is removed, with a toast, from a posted runnable
            // rather than while it is still being prepared.
            if (item == null)
            {
                if (handler != null)
                    handler.post(new Audio39305$19(this));

                // Log an event for this interaction.

                String eventCategory = "Audio";
                String eventAction = "Show Track Info";
                String eventLabel = "Error (AudioItem null)";

                Analytics.trackEvent(eventCategory, eventAction, eventLabel);

                return;
            }

            // Get metadata for this stream.

            boolean isLiveStream = item.type.isLiveStream();

            // Live streams are queried for listener data, unless this uri was the last to fail; in
            // that case the dialog opens with empty info and shows just the title and description.
            if (isLiveStream)
            {
                if (hasNewLastBadHtml(item.uri))
                {
                    pendingItem = item;

                    // Success goes to showTrackInfo. An error only records the uri; it neither
                    // removes the progress dialog nor clears the pending fields.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(ShoutcastInfo shoutcast)
                        {
                            showTrackInfo(item, shoutcast);
                        }

                        @Override
                        public void onError(String url, int code)
                        {
                            lastBad7Html = item.uri;
                        }
                    };

                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    // The task is stored before it starts, so cancelling the progress dialog can
                    // reach it.
                    pendingTask = streamTask;
                    streamTask.execute(item.uri);
                }
                else
                    showTrackInfo(item, ShoutcastInfo.empty());
            }
            else
            {
                pendingItem = item;

                // File and asset tracks are read for artist, album and year; a null metadata
                // result is handled as an error.
                MetadataListener listener = new MetadataListener()
                {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata metadata)
                    {
                        if (metadata == null)
                        {
                            error();
                            return;
                        }
                        // Pending state is cleared before posting, so a cancel arriving meanwhile
                        // finds no task to cancel.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio39305.this.removeDialog(DIALOG_GET_TRACK_INFO);

                                    // Fills the fields from the metadata and opens the result
                                    // dialog; the listener row stays hidden because
                                    // trackInfoShoutcast is empty.
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = metadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    Audio39305.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    // Removes the progress dialog and shows a toast naming the track.
                    public void error()
                    {
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio39305.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                    Toast.makeText(Audio39305.this, getString(R.string.error_cannot_display_track_info, item.title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };

                boolean fileInAssets = item.isAsset();
                AssetFileDescriptor afd = null;

                if (fileInAssets)
                {
                    AssetInfoTask infoTask = new AssetInfoTask(listener);
                    pendingTask = infoTask;

                    try
                    {
                        String itemPath = item.uri;
                        String itemListDir = playlist != null ? playlist.folder : null;

                        // The asset path is the playlist folder joined with the item uri when the
                        // folder is non-empty; for example folder "Audio39305" and uri "a.mp3"
                        // give "Audio39305/a.mp3".
                        String assetPath = (itemListDir != null) && !"".equals(itemListDir) ? itemListDir + "/" + itemPath : itemPath;
                        // openFd throws an IOException when the asset is missing or is stored
                        // compressed in the package.
                        afd = getAssets().openFd(assetPath);
                        infoTask.execute(afd);
                    }
                    catch (IOException e)
                    {
                        // On failure the pending state is cleared, and the same removal and toast
                        // as a metadata error are posted.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio39305.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                    Toast.makeText(Audio39305.this, getString(R.string.error_cannot_display_track_info, item.title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Other local tracks are read from their uri by FileInfoTask.
                    FileInfoTask infoTask = new FileInfoTask(listener);
                    pendingTask = infoTask;
                    infoTask.execute(item.uri);
                }
            }
        }
    }

    /*******************************************************************
     * Handles the return from the write settings screen.
     *
     * @param requestCode An integer that identifies the request.
     * @param resultCode  The result code.
     * @param data        The returned intent; may be null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SET_SETTINGS:
                // Returning with the permission granted moves a still-pending request on to the
                // storage permission step; returning without it drops the request.
                if (canWriteSettings())
                {
                    if ((permissionRequestType != -1) && (permissionItemIndex != -1))
                        requestStoragePermissionAndSet(permissionRequestType, permissionItemIndex);
                }
                else
                {
                    permissionRequestType = -1;
                    permissionItemIndex = -1;
                }

                break;
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*******************************************************************
     * Indicates whether the device supports phone operations.
     *
     * @return True if the device has a phone, or if this cannot be determined.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone, so the ringtone entry is offered
        // when the answer is unknown.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*******************************************************************
     * Sets the selected audio file as ringtone, alarm sound or notification
     * sound by starting the SetRingtoneService.
     *
     * @param itemIndex The list position of the selected audio item.
     * @param soundType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setTrackAsSound(int itemIndex, int soundType)
    {
        // A sound is set only while external storage is
        // available.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Every failed check shows a toast naming the sound type and returns before the service is
        // started.
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The index is bounds-checked first, so -1 from a lost permission request ends in the
        // could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to copy, so they cannot become a sound.
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without a phone may still set notification and alarm sounds, but not a ringtone.
        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService, which gets the item, the playlist folder and the
        // sound type; its result comes back as a RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /*******************************************************************
     * Gets the display name of a sound type.
     *
     * @param type One of the RingtoneManager sound types.
     * @return The name of the sound type.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only the three RingtoneManager types used in this activity are accepted; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /*******************************************************************
     * Builds the 'now playing' text from a media item object.
     * <p/>
     * Artist, album and year follow the title in parentheses, separated
     * by commas. For remote items the file location is appended.
     *
     * @param item The selected item.
     * @return The "now playing" text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // For a null item, and for an item with no title and no uri, the text passed to the
        // listening_to string is empty.
        String contentText = "";

        if (item != null)
        {
            String track = item.title;

            if ((track != null) && (track.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Artist, album and year go in parentheses in that order, comma separated,
                // skipping empty ones; for example "Psalm 23" with artist "Reader", album "Book
                // One" and no year gives "Psalm 23 (Reader, Book One)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    track += " (";

                    if (hasArtist)
                    {
                        track += artist;

                        if (hasAlbum)
                            track += ", " + album;

                        if (hasYear)
                            track += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            track += album;

                            if (hasYear)
                                track += ", " + year;
                        }
                        else if (hasYear)
                            track += year;
                    }

                    track += ")";
                }

                String slug = item.uri;

                // A remote item's uri is appended after a space, so the shared text points at the
                // stream.
                if (item.isRemote())
                {
                    if (track.length() > 0)
                        track += " ";

                    track += slug;
                }

                contentText = track;
            }
            else
            {
                // With no title, the uri alone is the text.
                String slug = item.uri;

                if ((slug != null) && (slug.length() > 0))
                    contentText = item.uri;
            }
        }

        // Every path formats the result through the listening_to string.
        return getString(R.string.listening_to, contentText);
    }

    /*******************************************************************
     * Handles clicks on the music control buttons.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist. Unlike playTrack, it leaves the auto-resume setting
            // unchanged.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Log event.

                String eventPrefix = getEventPrefix();
                String title = getString(R.string.Audio39305_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio39305");
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop send the service's own actions, with no check of whose playlist is
            // playing.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When this playlist is in the service, the service moves to the previous track.
            // Otherwise only the local current index moves and the list is redrawn to show it.
            if (isCurrentPlaylistPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Next follows the same rule, with a manual advance when the service is playing
            // another list.
            if (isCurrentPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between sequential and shuffle and confirms with a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle through off, one track and all tracks.

            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

    /*******************************************************************
     * Gets the analytics category of the activity.
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /*******************************************************************
     * Called when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    ///////////////////////////////////////////////////////////////
    // Member Classes
    ///////////////////////////////////////////////////////////////

    /*******************************************************************
     * Broadcast receiver for responses from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
        }
    }

    /*******************************************************************
     * Broadcast receiver for audio service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /*******************************************************************
         * Receives events from the audio service and updates the UI.
         *
         * @param context The context handling the intent.
         * @param intent  The intent sent from the audio service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs on the main thread, since broadcasts sent through LocalBroadcastManager are
            // delivered there.
            String action = intent.getAction();

            // Ignore service changes while this playlist is not the one in the service.

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must always
                // send a known state.
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    // While a track is preparing, the pause button is shown, the blinking stops
                    // and the progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        setPlayButtonsVisible(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the progress and clears the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetProgress();
                        setPlayButtonsVisible(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // updateMusicControls reads duration, position and title from the service and
                    // starts the one-second progress updates.
                    case Playing:
                        updateMusicControls();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;

                    // A paused track is shown by blinking its current time.
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so their play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position is taken as is and also formatted for the time field.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Do not change the title if the player is stopped and there's already a title.

                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track placeholder. A stopped player that already
                // shows a real title gets a blank line instead of the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action))
            {
                // An error message from the service replaces the title; TRACK_CHANGED takes no
                // action.
                if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");

                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    /*******************************************************************
     * Broadcast receiver for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Evaluated before the playlist field is replaced: the service is updated only if it
            // has no playlist or holds the old one, so playback of another list is left alone.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are applied to the new list, since the loaded copy may carry
                // other ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio39305_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // The order matters: the service list is synced first, then the adapter and
                    // the indicators, and the loaded list is then saved back through the manager.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeButtons();
                    requestPlaylistSave();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateMusicControls();

                    // Blinking resumes if the service is paused on this playlist.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, but no save request follows, since expandPlaylist
                // already asked the manager to save after expanding. The refresh item comes back
                // afterwards.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current modes for the new copy of the list.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio39305_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeButtons();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                showRefreshAction();
            }
            else if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Errors carry a PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by
                // ending the refresh progress; valueOf throws on an unknown name.
                if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    String broadcastStatus = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");

                    if (broadcastStatus != null)
                    {
                        PlaylistStatus currentStatus = PlaylistStatus.valueOf(broadcastStatus);

                        switch (currentStatus)
                        {
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                showRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /*******************************************************************
     * Broadcast receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*******************************************************************
     * Task that brings the cache states of the playlist tracks in line
     * with the cached files and the audio service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(), since both callbacks dereference it.
         */
        Audio39305 activity;

        /*******************************************************************
         * Executes on the UI thread after doInBackground() completes.
         * Refreshes the list if any cache state changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean dirty = (Boolean) result;

            // A cancelled task does not refresh the list, because onStop may already have left the
            // screen.
            if (!isCancelled())
            {
                if (dirty && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /*******************************************************************
         * Checks all playlist tracks against the cache.
         *
         * @return True if any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a background thread and reads the activity's playlist and service fields
            // directly. It returns true when any cache entry changed, so onPostExecute knows to
            // redraw.
            boolean dirty = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean enableCachedTracks = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no row here counts as current.
                    AudioItem currentAudioItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistCount = activity.playlist.size();

                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String slug = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentAudioItem);

                        // Is this item in the cache?

                        if (activity.audioCacheService.isTracked(slug))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(slug);

                            // An entry flagged as cached loses the flag when caching is off or its
                            // file is gone; for example a deleted file with caching on yields
                            // setFlag(false) and a redraw.
                            if (cacheItem.cached)
                            {
                                // Clear the cached flag if the file is gone.

                                if (!(enableCachedTracks && activity.isCachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setFlag(slug, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (enableCachedTracks && activity.isCachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setFlag(slug, true);
                                else
                                    activity.audioCacheService.setStatus(slug, CacheItem.CacheState.NONE);

                                dirty = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // With auto-download on, queued entries are downloaded unless they are
                            // not downloadable or are live streams.
                            if (autoDownload && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                    && (!currentPlaylistPlaying || !isCurrentItem))
                            {
                                activity.audioCacheService.setStatus(slug, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The current item's cache state is set from the service: streaming,
                        // playing, or paused; an item in none of these states is skipped without
                        // marking a change.
                        if (currentPlaylistPlaying && isCurrentItem)
                        {
                            // Mirror the service's playback state in the cache item.

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(slug, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(slug, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                activity.audioCacheService.setStatus(slug, CacheItem.CacheState.PAUSED);
                            }

                            dirty = true;
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run; the playing states are left
                    // unchanged.
                    final int playlistCount = activity.playlist.size();

                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String slug = item.uri;

                        if (activity.audioCacheService.isTracked(slug))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(slug);

                            if (cacheItem.cached)
                            {
                                if (enableCachedTracks && activity.isCachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setFlag(slug, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (enableCachedTracks && activity.isCachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setFlag(slug, true);
                                else
                                    activity.audioCacheService.setStatus(slug, CacheItem.CacheState.NONE);
                            }

                            dirty = true;
                        }
                    }
                }
            }

            // Boxed because AsyncTask's raw Object result type needs an object; onPostExecute
            // unboxes it.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    ///////////////////////////////////////////////////////////////
    // Instance methods
    ///////////////////////////////////////////////////////////////

    /*******************************************************************
     * Toggles the visibility of the current time while blinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time view's visibility; blinkState false means the view is
            // visible now, so the next tick hides it.
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /*******************************************************************
     * Starts blinking the current time.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /*******************************************************************
     * Stops blinking and shows the current time.
     */
    private void stopBlinking()
    {
        // If the time view was never found, the blinker is left running; its runnable does nothing
        // without the view.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*******************************************************************
     * Resets the seek bar and the current time.
     */
    private void resetProgress()
    {
        // Also finds the seek bar when onStop has cleared it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /*******************************************************************
     * Updates the shuffle and repeat buttons from the preferences.
     */
    private void updateModeButtons()
    {
        // Both indicators are set from the stored modes rather than from the playlist object.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /*******************************************************************
     * Determines whether a cached file exists.
     *
     * @param fileName The name of the cached file.
     */
    private boolean isCachedFileExists(String fileName)
    {
        // False for an unbound cache service or an empty name; otherwise the cache service turns
        // the name into a path and the file's existence is checked.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /*******************************************************************
     * Hands a new playlist to the service, keeping the track the service
     * is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new copy of the list to the service. If the service's list does not match and
        // belongs to a different playlist, the method returns early and the service keeps its own
        // list.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.sync();

            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's index is kept only while it still points at the service's current
                // item. Otherwise the item is searched in the new list, first as an item and then
                // by uri. For example, with index -1 and the current item at position 4 of the new
                // list, the new list's index becomes 4.
                int currentEntry = servicePlaylist.getCurrentIndex();

                if ((currentEntry == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentEntry), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null)
                    {
                        currentEntry = newPlaylist.indexOf(serviceItem);

                        if (currentEntry == -1)
                            currentEntry = newPlaylist.indexOfUri(serviceItem.uri);
                    }
                    else
                        currentEntry = -1;
                }

                if (newPlaylist.isValidIndex(currentEntry))
                    newPlaylist.setCurrentIndex(currentEntry);
            }

            // The new list takes the service's playback state, so it shows the same playing or
            // paused state.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /*******************************************************************
     * Hides the refresh action item and shows the menu progress item.
     */
    private void hideRefreshAction()
    {
        // Expanding the refresh item's action view shows progress; with no menu yet, the request
        // is stored in startProgressWhenReady.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /*******************************************************************
     * Shows the refresh action item again.
     */
    private void showRefreshAction()
    {
        // Collapses the progress view and drops any stored request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /*******************************************************************
     * Connection to the audio service. When connected, makes sure the
     * service and the activity share the playlist and starts any pending
     * playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can return null, so audioService is checked before every use below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateMusicControls();

            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one takes this screen's list.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // A service already holding this playlist keeps its instance. The activity and
                    // the adapter switch to it, so both share one current index and order.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An auto-play or pending playback request is carried out now that the service
                // exists; unlike updateAdapter, no stopped-or-paused check applies here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            updateModeButtons();
        }

        // Called when the audio service crashes or is killed, not when it is unbound.

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService is kept, so onStart will bind again while the
            // old reference stays in place.
            serviceBound = false;
        }
    };

    /*******************************************************************
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Once the cache service connects, it is pointed at the shared audio_cache.dat file,
            // and mergeAndDelete is called with this screen's own cache file name.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39305_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /*******************************************************************
     * Updates the music controls from the state of the audio service.
     */
    private void updateMusicControls()
    {
        // The seek bar is looked up again on every call. Without one in the layout, nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // The controls are live only when this playlist is in the service; otherwise they show the
        // idle state.
        if ((audioService != null) && isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view was dropped, nothing has been shown,
                // or it shows the placeholder, so an error message stays until the track changes.
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int progress = audioService.getPosition();

                // A position of -1 is shown as 0:00, and so is a total time of -1.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();

                if (totalTime != -1)
                    setTotalTime(TimeFormatter.format(totalTime));
                else
                    setTotalTime("0:00");

                // Start the progress updater if playing.

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // Only user drags seek, and only while this playlist is the one playing; the time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            setPlayButtonsVisible(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /*******************************************************************
     * Loads the playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        // The maximum age is passed in milliseconds. The result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.action.LOAD", null, this,
                Audio39305_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39305_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /*******************************************************************
     * Tells the playlist manager to save the playlist.
     */
    private void requestPlaylistSave()
    {
        // The list is handed over through the manager's static current playlist before the save
        // request is sent.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.action.SAVE", null, this,
                Audio39305_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39305_playlist.json");
        Audio39305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*******************************************************************
     * Shows the play or pause button based on the specified state.
     */
    private void setPlayButtonsVisible(boolean isPlaying)
    {
        // Playing is shown only for this playlist, so the play button appears while another
        // screen's list is playing.
        if (!isPlaying || !isCurrentPlaylistPlaying())
            isPlaying = false;

        // Play

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // Exactly one of the two buttons is visible: pause while playing, play otherwise.
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Pause

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /*******************************************************************
     * Updates the shuffle indicator for the specified playlist mode.
     */
    private void updateShuffleButton(Playlist.ShuffleMode playlistMode)
    {
        // The primary color marks shuffle as on and the secondary color marks it as off; the
        // shuffle case keeps the current drawable.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            switch (playlistMode)
            {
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

    /*******************************************************************
     * Updates the repeat indicator for the specified repeat mode.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        // One-track repeat uses its own icon; both active modes are tinted with the primary color
        // and off with the secondary color.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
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

    /*******************************************************************
     * Updates the seek bar and current time once a second while audio
     * is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs once a second while playing. The loop stops when the service stops playing, or
            // when the service or the seek bar is gone; onStop clears the seek bar, so the loop
            // ends once the screen is stopped.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        // A position of -1 is passed to setProgress, which clamps it to 0, and the
                        // time field shows 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /*******************************************************************
     * Shows a short toast, reusing the same toast instance.
     *
     * @param text The text to show.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // Empty text shows nothing. Otherwise the single toast gets the new text and is shown
            // again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*******************************************************************
     * Sets the total time field with the specified text.
     *
     * @param text The text to show.
     */
    private void setTotalTime(String text)
    {
        // Found on first use and kept.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /*******************************************************************
     * Sets the current time field with the specified text.
     *
     * @param text The text to show.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /*******************************************************************
     * Sets the track title and remembers it as the status text.
     *
     * @param text The text to show.
     */
    private void setTrackTitle(String text)
    {
        // The status text is kept even when the view is missing, so it can be saved and shown
        // again after recreation.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
}
