/*
 * Runs one audio playlist screen. It builds or loads the playlist and shows it in a RecyclerView.
 * Play, pause, stop, next and previous go to AudioService as startService intents, while the bound
 * service is called directly for seeking, state queries and repeat mode. A fixed playlist is built
 * straight from string-array resources; an expandable one is loaded, expanded and saved by
 * Audio39251_PlaylistManager, which returns it through a static current-playlist slot and local
 * broadcasts caught by PlaylistManagerReceiver. Receivers are registered in onStart and
 * unregistered in onStop. Context-menu actions cover system sounds behind a two-step permission
 * flow, sharing, cache downloads and a track-info dialog filled by background metadata tasks.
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
 * The activity handles clicks for its own control buttons and both PlaylistAdapter callbacks. That
 * is why refreshPlaylistView builds the adapter with this as the context and as both listeners.
 */
public class Audio39251
 extends AndromoActivity
 implements View.OnClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener
{
    private static boolean debugFlag = true;

    /**
     * Shared helper whose isEnabled answer, asked with the key "none", is what isHelperEnabled
     * returns.
     */
    private static AndromoActivity.ActivityHelper defaultBinder = new AndromoActivity.ActivityHelper();

    protected RecyclerView playlistView;

    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Playlist shown on this screen. A fixed playlist is built in onCreate; an expandable one
     * stays null until PLAYLIST_LOADED or PLAYLIST_EXPANDED installs the manager's copy.
     * onServiceConnected replaces it with the service's own instance when the service already
     * holds an equal, non-empty playlist, so both then share one object.
     */
    private Playlist playlist;

    private MetadataLoader playlistHolder;

    /**
     * Starts at -1 and is passed to ListNames.getName when a share message would otherwise be
     * empty.
     */
    int listNameIndex = -1;

    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch, otherwise -1. It is
     * consumed by refreshPlaylistView or onServiceConnected, whichever first finds both playlist
     * and service present, and is then reset to -1 so the track does not start again on a later
     * refresh or reconnect.
     */
    private int autoPlayIndex = -1;

    /**
     * Asks for track 0 to start once playlist and service are both available; it is cleared after
     * that play request is handled.
     */
    private boolean pendingPlaylistPlay;

    /**
     * Set while a configuration-change instance is being retained; the next onPause clears it.
     */
    private boolean retainingConfig;

    /**
     * Display rotation recorded in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Bound AudioService taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so the code checks it for null before use.
     */
    private AudioService           audioService;
    private boolean                serviceBound = false;
    /**
     * Marks a bindService call in flight, so onStart does not issue a second bind before
     * onServiceConnected sets serviceBound. onStop resets both flags together after unbinding.
     */
    private boolean                serviceBinding = false;
    /**
     * In-process broadcast manager used to register and unregister all three receivers of this
     * activity.
     */
    private LocalBroadcastManager  broadcastManager;
    private AudioServiceReceiver   audioServiceReceiver;

    /**
     * Cache service set by cacheConnection. When it is null, the download, delete and
     * download-and-play actions send an intent to AudioCacheService instead of calling it.
     */
    private AudioCacheService      cacheService;
    private boolean                cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask          cacheSyncTask;

    private SetRingtoneReceiver    ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources must be expanded by the playlist manager. It is saved across
     * rotation and decides whether onRestart reloads and onStop saves through the manager.
     */
    private boolean                playlistExpandable;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType    playerType = PlayerType.STREAM;

    /**
     * The accent colour fills the control bar background. Primary tints the transport icons, the
     * title and the time texts, and the shuffle and repeat indicators when they are on. Secondary
     * tints those indicators when they are off. Primary and secondary start at a fixed value until
     * applyControlColors sets them from the theme.
     */
    private int           accentColor;
    private int           primaryColor   = -536870913;
    private int           secondaryColor = -536870913;

    /**
     * Views are found lazily and cached. onStop clears seekBar and trackTitleView so they are
     * found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Set When a user presses the Refresh option in the Action Bar
    private boolean                needRefresh;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner and clears the flag; it is also saved across
     * rotation.
     */
    private boolean                progressPending;
    /**
     * Refresh action item; it is null when the menu has not been built yet or refresh is not
     * offered.
     */
    private MenuItem               refreshMenuItem;

    /**
     * Context-menu switches. With these starting values the item context menu offers track info
     * and share only, and the ringtone, notification and alarm branches in onContextItemSelected
     * do nothing.
     */
    private boolean ringtoneEnabled     = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled        = false;
    private boolean shareEnabled        = true;
    private boolean shareOptionEnabled  = true;

    /**
     * Created on the main thread with the activity. Results from background info tasks are posted
     * through it, so dialogs open and close on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last text put on the title line, saved across rotation. The no_track string serves as the
     * idle value, and several checks compare against it before replacing the title.
     */
    private String  statusText;

    // Show Track Info variables
    boolean          showingTrackInfo;
    /**
     * View inflated for dialog 2. onSaveInstanceState reads its scroll position while the dialog
     * is showing.
     */
    private View     trackInfoView;
    /**
     * The track-info fields below are filled before showDialog(2) and saved across rotation, so
     * onPrepareDialog can rebuild the dialog in a new instance.
     */
    int       trackInfoScrollY;
    String    trackInfoTitle;
    String    trackInfoAlbum;
    String    trackInfoArtist;
    String    trackInfoYear;
    String    trackInfoShoutcast;
    String    trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. It is saved as a parcelable so the fetch restarts
     * after rotation, and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask          infoLoadTask;
    /**
     * URI of the last live stream whose info request reported an error. It is declared volatile.
     * When a stream's URI matches it, dialog 3 skips the network request and shows the title
     * alone.
     */
    volatile String        lastBadHtml;

    /**
     * Context-menu group ids; the item id carries the row position. The first three also serve as
     * permission request codes, so onRequestPermissionsResult can tell which sound type was
     * requested.
     */
    private static final int CONTEXT_SET_RINGTONE        = 1;
    private static final int CONTEXT_SET_NOTIFICATION    = 2;
    private static final int CONTEXT_SET_ALARM           = 3;
    private static final int CONTEXT_SHARE               = 4;
    private static final int CONTEXT_TRACK_INFO          = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY   = 11;
    private static final int CONTEXT_DOWNLOAD            = 12;
    private static final int CONTEXT_CANCEL_QUEUE        = 13;
    private static final int CONTEXT_PLAY_LOCAL          = 14;
    private static final int CONTEXT_PLAY_STREAM         = 15;
    private static final int CONTEXT_PAUSE               = 16;
    private static final int CONTEXT_STOP                = 17;
    private static final int CONTEXT_SEEK_TO_TRACK_START = 18;
    private static final int CONTEXT_REMOVE_FROM_CACHE   = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume the
     * pending sound request when that screen returns.
     */
    private static final int ACTIVITY_RESULT_OVERLAY   = 50;

    /**
     * Sound kind and row position waiting for a permission answer. A value of -1 means nothing is
     * pending; each path that ends the request resets both.
     */
    private int pendingPermissionKind = -1;
    private int pendingPermissionArg  = -1;

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        return defaultBinder.isEnabled(this, "none");
    }

    /**
     * Overridden with an empty body and no super call, so base-class handling of this callback
     * does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39251_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creation wires the control views, restores saved dialog and refresh state, and then takes
     * one of three playlist paths. It either waits for a manager job already running, asks the
     * manager to load an expandable playlist, or builds a fixed playlist from resources at once.
     * Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39251_activity_title);

        // Create our view if the ViewStub isn't being used
        ViewStub stub =  (ViewStub) findViewById(R.id.music_controls);
        // The stub is only present before it has been inflated. An inflated id of -1 lets the
        // inflated layout keep the id from its own XML, which applyColors later looks up as
        // music_controls.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(-1);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles them often; the
        // other buttons only need their click listener.
        if (playButton  == null) playButton  = (ImageButton) findViewById(R.id.play);
        if (playButton  != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton  = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it.
        // setHasFixedSize lets RecyclerView skip re-measuring itself when adapter contents change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // True when a track-info dialog was showing or being fetched before rotation. It makes the
        // playlist load request send a max age of 0 instead of a day.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo     = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo     = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly; a mismatched
            // key quietly returns null, false or the given default.
            lastBadHtml          = savedInstanceState.getString ("LastBad7Html");
            pendingTrackItem     = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle       = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text also shows it again, because setTrackTitle writes both
            // statusText and the view.
            statusText           = savedInstanceState.getString ("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending      = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh          = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable   = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent =getIntent();

        if (intent != null)
        {
            // The auto-play extra is honoured only on a fresh start, so recreating the activity
            // after rotation does not start the track a second time.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistPlay = false;

        // If the manager is already loading or expanding, no second job is started and the screen
        // waits for its broadcast. On a fresh start it still works out whether the playlist is
        // expandable, so the refresh item appears in the menu.
        if (Audio39251_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39251_track_types, R.array.Audio39251_track_files);
                needRefresh = playlistExpandable;
            }

            // Only expanding, not loading, shows the spinner. The menu does not exist yet, so
            // startRefreshAnimation just records progressPending for onCreateOptionsMenu.
            if (Audio39251_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39251_track_types, R.array.Audio39251_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: after rotation with the info dialog open, maxAge is 0; otherwise it is
                // 86400000 milliseconds, which is 24 hours. The value goes out as the
                // MAX_AGE_MILLISECS extra of the load request.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylistService(maxAge);
            }
            else
            {
                // A fixed playlist is built synchronously from four parallel string arrays, with
                // the persisted shuffle and repeat modes, so it starts in the modes the user last
                // chose.
                Playlist.PlaylistBuilder builder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39251/playlist_341749_214224_39251";
                builder = builder.addTracks(this,
                                    R.array.Audio39251_track_files,
                                    R.array.Audio39251_track_titles,
                                    R.array.Audio39251_track_descriptions,
                                    R.array.Audio39251_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = readPlaylistMode();
                builder.repeatMode = readRepeatMode();

                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Attaches the adapter now; auto-play waits until refreshPlaylistView or
                // onServiceConnected finds the service bound.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display info
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // A value of -1 makes applyControlColors take the primary colour from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * A toolbarColor of -1 derives primary from the toolbar theme and keeps the previous value
     * when no toolbar theme is set; any other value becomes primary directly. Because -1 is the
     * marker, a real colour equal to -1 cannot be applied through this path. Secondary starts
     * equal to primary and is replaced by the theme's secondary colour when a toolbar theme
     * exists.
     */
    private void applyControlColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (style != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
            }
        }
        else
        {
            primaryColor   = toolbarColor;
        }

        secondaryColor = primaryColor;

        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (style != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), primaryColor);
        }

        // Set the icon and text colors
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView =	(TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView =	(TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A primary colour other than -1 becomes the control bar background. The dark variant is
     * passed on to applyControlColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int themeColorPrimary, int themeColorPrimaryDark)
    {
        if (themeColorPrimary != -1)
        {
            accentColor = themeColorPrimary;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(accentColor);
            }
        }

        applyControlColors(themeColorPrimaryDark);
    }

    /**
     * Marks that a configuration change is under way before the base class retains its instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getRotationLabel()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service once, registers the three local receivers if they are not registered
     * yet, then copies any known service state into the controls. Each receiver field doubles as
     * the registered flag: non-null means registered, and onStop nulls it after unregistering.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The START action with player type 0 and BIND_AUTO_CREATE creates the service if
            // needed; audioConnection fills audioService when the connection comes up.
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioServiceReceiver = new AudioServiceReceiver();
    
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    
            ringtoneReceiver = new SetRingtoneReceiver();
    
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    
            playlistManagerReceiver = new PlaylistManagerReceiver();
    
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When audioService is still null at this point, the controls show the idle state until
        // onServiceConnected calls bindAudioService again.
        bindAudioService();
    }

    /**
     * For expandable playlists, returning from the background checks the manager status again. An
     * EXPANDED status starts a new expansion, and a SAVED status reloads the file with a one-day
     * max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio39251_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playback fields each time the screen leaves the foreground, so
     * refreshPlaylistView can scroll back to the same row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tear-down mirrors onStart. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels cache sync, unbinds the service, unregisters the receivers,
     * drops cached views and collapses the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio39251_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistService();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a connected binding is undone, and serviceBinding is reset with it so the next
        // onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null trackTitleView also makes bindAudioService take the title from the service again
        // after restart.
        trackTitleView = null;
        seekBar        = null;

        clearRefreshMenu();
    }

    /**
     * Cancels any info fetch still running, drops the pending item and the service reference, and
     * stops the blink timer before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingTrackItem = null;
        audioService     = null;
        blinkController.stop();

        super.onDestroy();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live dialog
     * view only while the info dialog is showing; otherwise the key is left out and onCreate falls
     * back to its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //This is called when the screen rotates.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString ("LastBad7Html",         lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString ("TrackInfoTitle",       trackInfoTitle);
        outState.putString ("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString ("TrackInfoArtist",      trackInfoArtist);
        outState.putString ("TrackInfoYear",        trackInfoYear);
        outState.putString ("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                                                    progressPending);
        outState.putBoolean("NeedRefreshAction",    needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString ("StatusText",           statusText);
    }

    /**
     * All restoring happens in onCreate; this only passes the bundle to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Copies service state into the seek bar, time labels, title and play/pause buttons; it makes
     * no service binding itself. With this screen's playlist playing, the bar is enabled, its max
     * set to the track duration and the one-second updater started while playing. Otherwise the
     * bar is disabled, everything resets to 0:00 and no_track, and the list is redrawn.
     */
    private void bindAudioService()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingOurPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when there is no cached view, no
                    // saved text, or the idle no_track text, so an error message already on the
                    // title line is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // When getPosition returns -1, the bar goes to 0 and the label to 0:00; the
                    // duration below is handled the same way.
                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    progress = audioService.getDuration();

                    if (progress != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // The progress updater is started here and then reschedules itself every
                    // second until playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced each time this runs. Only user drags act: they seek the
                // service when this screen's playlist is playing, and the time label follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingOurPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Toggle the correct play/pause button
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Without a service or with another playlist playing, the bar is disabled and
                // reset and blinking is stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                hideTrackProgress();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause shows and play hides only when music is playing and the service plays this screen's
     * playlist; in every other case play shows. Example: another screen's playlist playing gives
     * isMusicPlaying true but ourPlaylistPlaying false, so play stays visible.
     */
    private void updatePlayButtons(boolean isMusicPlaying)
    {
        boolean ourPlaylistPlaying = isMusicPlaying && isPlayingOurPlaylist();

        if (playButton  == null) playButton  = (ImageButton) findViewById(R.id.play);
        if (playButton  != null)
        {
            if (ourPlaylistPlaying)
            {
                playButton .setVisibility(View.GONE);
            }
            else
            {
                playButton .setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (ourPlaylistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio39251_playlist.json with the given max age. The
     * answer arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistService(final long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.action.LOAD", null, this, Audio39251_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39251_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which must be set
     * before the SAVE intent starts; the intent itself carries only the file name.
     */
    private void savePlaylistService()
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.action.SAVE", null, this, Audio39251_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39251_playlist.json");
        Audio39251_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts a full rebuild. A playlist built with no tracks and the stored shuffle and repeat
     * modes goes into the manager's static slot, and the four array ids tell the manager where to
     * read tracks. SAVE_AFTER_EXPANDING has the result written to the JSON file. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status clears it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39251_PlaylistManager.class);

        // Set the Playlist that is waiting to be expanded.
        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39251/playlist_341749_214224_39251";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = readPlaylistMode();
        builder.repeatMode = readRepeatMode();

        builder.ownerClassName = getClass().getName();
        Audio39251_PlaylistManager.setCurrentPlaylist(builder.build());

        // Build the intent
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39251_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39251_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39251_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39251_track_types);

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39251_playlist.json");

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps in the current playlist after that,
     * scrolls to the saved first visible row, then handles auto-play or a pending play if the
     * service is bound. Example: autoPlayIndex 3 with a stopped service plays track 3; with the
     * service paused on this same playlist it does not. Either way the index is reset to -1.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39251));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the row index stored by saveListState; with none stored it scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (playlistLayoutManager != null)
            {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        // A play request only takes over a stopped service or one paused on another playlist; a
        // service paused on this playlist is left for the user to resume.
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayIndex);
                }

                // Only auto-play the first time.
                autoPlayIndex = -1;
            }
            else if (pendingPlaylistPlay)
            {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else return;

            pendingPlaylistPlay = false;
        }
    }

    /**
     * Negative positions from the adapter are ignored; any other row starts that track and logs a
     * play event.
     */
    @Override
    public final void onItemClick(int track)
    {
        if (track < 0)
        {
            return;
        }

        playTrack(track);
        getRotationLabel();
        getString(R.string.Audio39251_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39251");
    }

    /**
     * Update the player to select a track start playing.
     * @param track int between 0 and number of tracks in list.
     */
    private void playTrack(final int track)
    {
        // The local current index moves even when no service is bound, so the chosen track is
        // remembered for the play button.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        // The item comes from the adapter, so a position the adapter cannot supply stops the
        // request without playing anything.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(track);
        }

        // Before starting, the service is handed this playlist and its retry count and auto-resume
        // are reset. The play action and track index go out by startService, and the title view is
        // dropped so the next bindAudioService takes the title from the service.
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", track);
            startService(intent);

            trackTitleView = null;

            // When not yet connected, the same play intent is used to bind and onServiceConnected
            // refreshes the controls; otherwise they are refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                bindAudioService();
            }
        }
    }

    /**
     * Shared preference file named after the AudioActivity, holding REPEAT_MODE and PLAYLIST_MODE.
     * It is separate from getPreferences, which holds this activity's list position and playback
     * fields.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity",
                                        Context.MODE_PRIVATE);
    }

    /**
     * Apply the repeat mode to the audio service and playlist.
     *
     * @param mode    The repeat mode to apply.
     * @param toast   String to show with a Toast. Pass null or empty string for no Toast.
     */
     private void applyRepeatMode(Playlist.RepeatMode mode, String toast)
     {
         //Set on service
         if (audioService != null)
         {
             // Order of steps: service, playlist, indicator, stored preference, then the optional
             // toast.
             audioService.setRepeatMode(mode);
         }

         //Set on playlist
         if (playlist != null)
         {
             playlist.repeatMode = mode;
         }

         //Update the icon
         updateRepeatMode(mode);

         //Persist it
         SharedPreferences prefs = getPlayerPreferences();
         if (prefs != null)
         {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null)
             {
                 // Stored by enum name; readRepeatMode turns it back with valueOf, and commit
                 // writes it to disk before returning.
                 editor.putString("REPEAT_MODE", mode.name());
                 editor.commit();
             }
         }

         if (toast != null && toast.length() > 0) showToast(toast);
     }

    /**
     * Apply the shuffle mode to the audio service and playlist.
     *
     * @param mode    The shuffle mode to apply.
     * @param toast   String to show with a Toast. Pass null or empty string for no Toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        //Set on playlist
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the local playlist every time, even when it was already
            // shuffled.
            playlist.shuffleMode = mode;

            // If shuffling, reinitialize.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        //Set on audio service
        Playlist servicePlayList = null;
        // The service may hold a different Playlist instance. It gets the same mode and is
        // shuffled only when its order differs from the local one, so two lists that already share
        // an order stay in step.
        if (audioService != null) servicePlayList = audioService.getPlaylist();

        if (servicePlayList != null)
        {
            servicePlayList.shuffleMode = mode;

            // If shuffling, reinitialize.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlayList.hasSameOrder(playlist))
                    {
                        servicePlayList.shuffle();
                    }
                }
                else
                {
                    servicePlayList.shuffle();
                }
            }
        }

        //Update the icon
        updateShuffleIndicator(mode);

        //Persist it
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name for readPlaylistMode and onPrepareOptionsMenu to read back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Read the repeat mode.
     *
     * @return RepeatMode   OFF, ONE_TRACK or ALL_TRACKS
     */
    private Playlist.RepeatMode readRepeatMode()
    {
        // The stored preference wins. With a preference file present, the stored name or OFF is
        // returned, so the playlist and service fallbacks below apply only when
        // getPlayerPreferences returns null. A stored name that is not a RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;

        //Try to read one from persisted state
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        //No persisted information
        if (mode == null)
        {
            if (playlist != null)
            {
                mode =  playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                mode =  audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Read the shuffle mode.
     *
     * @return ShuffleMode SEQUENTIAL or SHUFFLE
     */
    private Playlist.ShuffleMode readPlaylistMode()
    {
        // Same rule as readRepeatMode: with a preference file present, the stored name or
        // SEQUENTIAL is returned, and an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode mode = null;

        //Try to read one from persisted state
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE",
                                              Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        //No persisted information
        if (mode == null)
        {
            if (playlist != null)
            {
                mode =  playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                mode =  audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView to scroll back to. When no row is
     * fully visible the layout manager returns -1, which becomes 0. The playback state name and
     * current index are stored alongside when a playlist exists.
     */
    private void saveListState()
    {
        if (playlistLayoutManager == null)
        {
            return;
        }

        int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

        // If nothing is currently visible, set the invisible item to 0
        if (listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences == null)
        {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        if (editor == null)
        {
            return;
        }

        editor.putInt("listIndex", listIndex);

        if (playlist != null)
        {
            editor.putString("playerState",   playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh appears only
     * when needRefresh is set, and a spinner requested before the menu existed is started here
     * through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem = null;
        if (shareOptionEnabled)
        {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping the item reference lets startRefreshAnimation and clearRefreshMenu act on it
        // later; without refresh the reference is cleared so they skip it.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry that matches the stored modes each time the menu opens. An unknown
     * repeat mode falls to the OFF entry through the default label placed just before case OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //Update checkmarks
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode  = readPlaylistMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu  = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = readRepeatMode();
                int itemId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Repeat items count as handled only with a playlist, and the
     * shuffle items leave handled false, so those also reach the base class after the mode is
     * applied.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves the scroll position before the rebuild so the rebuilt list opens at the same
            // row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getRotationLabel();
                getString(R.string.Audio39251_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39251");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Share text comes first from the service: its now-playing title plus the URI of a
            // remote item. Without a service track it uses the listening text for the playlist's
            // current item, and as a last resort a generic line naming the list.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The idle no_track text is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = getListeningText(playlist.getCurrentItem());
                }

                // getListeningText wraps its result in listening_to, so this fallback serves the
                // service branch when it found neither title nor remote URI, or the case where
                // neither branch ran.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                                            ListNames.getName(this, listNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;

                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass()));
                }

                handled = true;
                break;
        }

        // Anything not handled above is passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Check that the playlist and audio service are setup so that
     * the playlist is the one being played.
     *
     * @return    boolean    true if the active playlist (if there
     *                       is one) is playing the playlist represented by
     *                       our current instance.
     */
    private boolean isPlayingOurPlaylist()
    {
        boolean rc = false;

        // Returns false whenever service or playlist is missing; otherwise equality is decided by
        // Playlist.isSamePlaylist rather than by object identity.
        if (audioService != null && playlist != null)
        {
            Playlist playerPlaylist = audioService.getPlaylist();
            rc = playlist.isSamePlaylist(playerPlaylist);
        }

        return rc;
    }

    /**
     * Each entry uses its action constant as the group id and the row position as the item id,
     * which onContextItemSelected reads back. A row without an item gets a generic header and no
     * track-info entry, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice())
            {
                menu.add(CONTEXT_SET_RINGTONE,     position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_SET_ALARM,        position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_SHARE,            position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id giving the row position. Items with id -1 and
     * groups not listed here go to the base class. Listed groups report handled even when their
     * guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Despite the name, this holds the row position set as the item id in
        // onCreateItemContextMenu.
        int soundKind = item.getItemId();

        if (soundKind != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case CONTEXT_SET_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // With write-settings access already granted, the storage permission is
                        // checked next. Without it, the user is first sent to the system
                        // write-settings screen, and onActivityResult then resumes with the
                        // storage step.
                        if (hasWritePermission())
                        {
                            requestStoragePermission(CONTEXT_SET_RINGTONE, soundKind);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_SET_RINGTONE, soundKind);
                        }
                    }
                    break;
                case CONTEXT_SET_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (hasWritePermission())
                        {
                            requestStoragePermission(CONTEXT_SET_NOTIFICATION, soundKind);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_SET_NOTIFICATION, soundKind);
                        }
                    }
                    break;
                case CONTEXT_SET_ALARM:
                    if (alarmEnabled)
                    {
                        if (hasWritePermission())
                        {
                            requestStoragePermission(CONTEXT_SET_ALARM, soundKind);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_SET_ALARM, soundKind);
                        }
                    }
                    break;
                case CONTEXT_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(soundKind);

                            if (audioItem != null)
                            {
                                String message = getListeningText(audioItem);

                                // getListeningText returns listening_to text, so this empty check
                                // only fires if that string itself formats to empty.
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to,
                                                            ListNames.getName(this, listNameIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Live streams and items that cannot be downloaded are skipped. An AudioService
                // PLAY intent carrying the track index, playlist id, manager prefix, title and a
                // pending playlist load is wrapped in a PendingIntent and handed to the cache, so
                // playback can start once the download completes.
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(soundKind);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh id keeps each PendingIntent distinct; with flags 0, an equal
                            // intent under the same request code would reuse an existing
                            // PendingIntent and its old extras.
                            int notificationId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;

                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null,
                                                           this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", soundKind);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);

                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio39251_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE",  trackTitle);
                            }

                            // The play intent also carries a PendingIntent for a manager load of
                            // Audio39251_playlist.json, created under another fresh request code.
                            Intent loadIntent = Audio39251_PlaylistManager.createLoadIntent(this, "Audio39251_playlist.json");
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, intent, 0);

                            if (autoPlayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent on the application context carries the same URI and
                                // autoplay intent.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getRotationLabel();
                                getString(R.string.Audio39251_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39251");
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(soundKind);

                        // Same guard as download-and-play: only downloadable, non-live items are
                        // queued.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_CANCEL_QUEUE:
                    // Cancelling needs a bound cache service; there is no intent fallback for this
                    // action.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(soundKind);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play entries run the same playTrack call followed by a play event.
                case CONTEXT_PLAY_LOCAL:
                    playTrack(soundKind);
                    getRotationLabel();
                    getString(R.string.Audio39251_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39251");
                    break;
                case CONTEXT_PLAY_STREAM:
                    playTrack(soundKind);
                    getRotationLabel();
                    getString(R.string.Audio39251_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39251");
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; retries and auto-resume are reset first.
                case CONTEXT_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (ourPlaylist && playlist.isCurrentIndex(soundKind))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                                        audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (ourPlaylist && playlist.isCurrentIndex(soundKind))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the playing track the service seeks to 0 and the cache's stored progress for
                // its URI is zeroed. For any other track only the stored progress is zeroed, which
                // needs the cache service. The list is redrawn whenever either change happened.
                case CONTEXT_SEEK_TO_TRACK_START:
                    if (audioService != null && playlist != null)
                    {
                        boolean notify = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(soundKind))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(soundKind), 0);
                            }

                            notify = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(soundKind), 0);
                            notify = true;
                        }

                        if (notify)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_REMOVE_FROM_CACHE:
                    if (playlist != null)
                    {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent with the item URI is sent to AudioCacheService.
                        AudioItem audioItem = playlist.getItem(soundKind);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(soundKind);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Storing the item before showDialog(3) is what starts the fetch,
                            // since onPrepareDialog for dialog 3 reads pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressPending so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;

            return;
        }

        progressPending = true;
    }

    /**
     * Collapses the spinner if the item exists and always clears progressPending, so a spinner
     * that was requested but never shown is not started later.
     */
    private void clearRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Records the kind and row, then sets the sound at once if external-storage write is already
     * granted. Otherwise it asks for the permission, first showing an explanation when the
     * platform says one is due. The answer arrives in onRequestPermissionsResult with the kind as
     * request code.
     */
    private void requestStoragePermission(final int kind, final int kindArg)
    {
        pendingPermissionKind = kind;
        pendingPermissionArg  = kindArg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Conditional logic to explain why the permission has
            // been denied previously and why the app needs the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when the button is
                                    // clicked, so it is whatever kind is pending at that moment.
                                    ActivityCompat.requestPermissions(Audio39251.this,
                                                                      new String[]
                                                                            {
                                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                            },
                                                                      pendingPermissionKind);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionKind = -1;
                                    pendingPermissionArg  = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionKind = -1;
                            pendingPermissionArg  = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, so the system prompt is shown directly with the kind as
                // request code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    kind);
            }
        }
        else
        {
            // Permission has already been granted
            switch (kind)
            {
                // Kinds other than the three sound constants do nothing here; the pending fields
                // are still cleared below.
                case CONTEXT_SET_RINGTONE:
                    setSystemSound(kindArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_SET_NOTIFICATION:
                    setSystemSound(kindArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_SET_ALARM:
                    setSystemSound(kindArg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionKind = -1;
            pendingPermissionArg  = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * On a grant, sets the sound for the remembered row. The pending request is cleared whatever
     * the outcome, including request codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionKind = -1;
        pendingPermissionArg = -1;
    }

    /**
     * On OK, opens the system write-settings page for this package under ACTIVITY_RESULT_OVERLAY,
     * and onActivityResult resumes from there. Cancel or dismiss drops the pending request.
     */
    private void requestWriteSettingsPermission(final int kind, final int kindArg)
    {
        pendingPermissionKind = kind;
        pendingPermissionArg  = kindArg;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                            startActivityForResult(intent, ACTIVITY_RESULT_OVERLAY);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionKind = -1;
                            pendingPermissionArg  = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionKind = -1;
                    pendingPermissionArg  = -1;
                }
            });
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as granted; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean hasWritePermission()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Clears the fetch state at once, then on the UI thread closes the progress dialog, fills the
     * info fields and opens dialog 2. With stream info the title gains the current song and a
     * status block is built; without it only the track title is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        infoLoadTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");

                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as empty here.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle       = audioItem.title;
                        trackInfoShoutcast   = "";
                    }
                    else
                    {
                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: track title A and song title B give A, two line separators,
                            // then B.
                            trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        String status;

                        // Any non-zero status reads as online; zero reads as offline.
                        if (info.status != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast  = status +
                            nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Stream info carries no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY     = 0;
                    showingTrackInfo     = true;

                    showDialog(2);

                    if (isNewHtml(audioItem.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(final String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Dialog 2 is the info display, built around a freshly inflated view kept in trackInfoView.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch. Both ways of
     * closing dialog 2 clear showingTrackInfo, so a rotation afterwards does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);

                result =
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                    ;

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result                        = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled, and in that case the dialog is removed
                        // so the next request builds a new one.
                        if (infoLoadTask != null)
                        {
                            infoLoadTask.cancel(true);
                            infoLoadTask     = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Runs each time a managed dialog is about to show. For dialog 2 it copies the saved fields
     * into the view and hides each empty section together with its heading and divider. For dialog
     * 3 it starts the metadata fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView text;

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null)
                {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        text.setText(trackInfoTitle);
                    }
                }

                View artistHeading                  = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine                     = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist                 = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)    artistLine.setVisibility(View.GONE);
                    if (textArtist != null)    textArtist.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)    artistLine.setVisibility(View.VISIBLE);
                    if (textArtist != null)
                    {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading                   = trackInfoView.findViewById(R.id.album_heading);
                View albumLine                      = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum                  = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)    albumLine.setVisibility(View.GONE);
                    if (textAlbum != null)    textAlbum.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)    albumLine.setVisibility(View.VISIBLE);
                    if (textAlbum != null)
                    {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading                    = trackInfoView.findViewById(R.id.year_heading);
                View yearLine                       = trackInfoView.findViewById(R.id.year_line);
                TextView textYear                   = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)    yearLine.setVisibility(View.GONE);
                    if (textYear != null)    textYear.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null)   yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)      yearLine.setVisibility(View.VISIBLE);
                    if (textYear != null)
                    {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading               = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine                  = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast              = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)    shoutcastLine.setVisibility(View.GONE);
                    if (textShoutcast != null)    textShoutcast.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)    shoutcastLine.setVisibility(View.VISIBLE);
                    if (textShoutcast != null)
                    {
                        textShoutcast.setText(trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading             = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine                = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription            = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)    descriptionLine.setVisibility(View.GONE);
                    if (textDescription != null)    textDescription.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)    descriptionLine.setVisibility(View.VISIBLE);
                    if (textDescription != null)
                    {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; the saved offset is
                        // restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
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
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null)
            {
                // Live streams query their status page, unless this URI failed before, in which
                // case only the title is shown at once.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;

                        TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info)
                                {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Remember the stream whose status page could not be read
                                    lastBadHtml = audioItem.uri;
                                }
                            };

                        //Setup call to task to get metadata...
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoLoadTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Files read metadata either from an asset descriptor or from a path, and both
                    // report through MetadataTrackInfoListener.
                    pendingTrackItem = audioItem;

                    TrackInfoTask.Listener callback =
                        new TrackInfoTask.Listener()
                       {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                showTrackInfo(audioItem, null);
                            }
                        };

                    // Asset URIs are relative to the playlist folder when one is set. Example:
                    // folder audio and uri a.mp3 open audio/a.mp3.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(new MetadataTrackInfoListener(this, audioItem));
                        infoLoadTask = assetTask;
                        try
                        {
                            String trackUri = audioItem.uri;
                            String audioFolder   = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                trackUri = audioFolder + "/" + trackUri;
                            }
                            // openFd throws IOException for missing assets and for compressed
                            // ones, which the catch below handles.
                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            assetTask.execute(afd);
                        }
                        catch (IOException ioe)
                        {
                            // A missing asset ends the request: state is cleared and the title and
                            // description are shown alone on the next UI pass.
                            ioe.printStackTrace();
                            infoLoadTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoErrorTask(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items pass their URI straight to the file task.
                        FileInfoTask fileTask = new FileInfoTask(new MetadataTrackInfoListener(this, audioItem));
                        infoLoadTask = fileTask;
                        fileTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog closes with a toast.
                if (handler != null)
                {
                    handler.post(new UnableToGetInfoTask(this));
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only the write-settings return is handled here. With access granted and a request pending,
     * the storage step runs next; without access the request is dropped. The base class is called
     * in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTIVITY_RESULT_OVERLAY)
        {
            if (hasWritePermission())
            {
                if (pendingPermissionKind != -1 && pendingPermissionArg != -1)
                {
                    // User has granted permission, call our method again
                    requestStoragePermission(pendingPermissionKind, pendingPermissionArg);
                }
            }
            else
            {
                pendingPermissionKind = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device without a
     * phone radio.
     */
    private boolean isPhoneDevice()
    {
        boolean phoneDevice = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Setting based on telephone type constants
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                phoneDevice = false;
            }
        }

        return phoneDevice;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones, that the device has a phone radio; each failure shows
     * a toast and stops. Passing all, the item, playlist folder and sound type go to
     * SetRingtoneService, whose result comes back by broadcast.
     */
    private void setSystemSound(final int index, final int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String soundTypeLabel(int type)
    {
        String label;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Builds the title followed by artist, album and year in parentheses, using only the parts
     * present, then adds the URI for remote items. Without a title it falls back to the bare URI,
     * and the result is wrapped in listening_to. Example: title T, artist A and year Y give T (A,
     * Y). An item with neither title nor URI still yields listening_to with an empty argument.
     */
    private String getListeningText(final AudioItem audioItem)
    {
        String message = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist  = audioItem.artist;
                String album   = audioItem.album;
                String year    = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album  != null && album.length()  > 0);
                boolean hasYear   = (year   != null && year.length()   > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                message = title;
            }
            else
            {
                String urlText = audioItem.uri;

                if (urlText != null && urlText.length() > 0)
                {
                    message = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Routes the transport buttons. Play, pause and stop go to the service by intent. Next and
     * previous go to the service only while it plays this screen's playlist; otherwise they just
     * move the local current index and redraw the list.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
        {
            return;
        }

        switch(v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands the local playlist to the service and resumes at its current
                    // index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                                   this, audioService.getClass());
                    int index;

                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    else
                    {
                        index = 0;
                    }

                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getRotationLabel();
                    getString(R.string.Audio39251_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39251");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null,
                                                 this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                                                 this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingOurPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null,
                                                 this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingOurPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null,
                                                 this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and names the new
                // state in a toast.
                if (readPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                break;
            case R.id.indicator_repeat:
                String message;
                // Each tap moves the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = readRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
                break;
        }
    }

    /**
     * Shuffle on tints the icon primary without changing its drawable; off, or any other value,
     * resets the drawable and tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share the plain drawable
     * and differ only in tint: primary when on, secondary when off.
     */
    private void updateRepeatMode(Playlist.RepeatMode repeatMode)
    {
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

    /**
     * One Toast is created and reused, so rapid taps replace the text of the showing toast instead
     * of queueing several.
     */
    private Toast toast = null;
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. The timer starts when
     * playback is paused, and hideTrackProgress or onDestroy stops it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Declared after the timer, but only read when the runnable runs, so the field order does not
     * matter.
     */
    private boolean blinkVisible = false;

    /**
     * Each text setter finds its view once and caches it; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String data)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(data);
        }
    }

    private void setCurrentTimeText(String data)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(data);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved across
     * rotation.
     */
    private void setTrackTitle(String data)
    {
        statusText = data;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(data);
        }
    }

    /**
     * Stops blinking and leaves the label visible; nothing happens before the label has been
     * looked up.
     */
    private void hideTrackProgress()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the service's current track over to the given playlist and makes
     * that playlist the one the audio service plays.
     */
    private void syncServicePlaylist(Playlist thePlayList)
    {
        // If the service's playlist neither matches this screen's playlist nor is the same
        // playlist as thePlayList, the method returns without handing anything over. Otherwise the
        // service's position and state are copied across where they differ, and the service is
        // then given thePlayList.
        if (audioService != null && thePlayList != null)
        {
            Playlist localPlayList = audioService.getPlaylist();

            if (localPlayList != null)
            {
                Playlist.sync();

                if (!localPlayList.matches((Object) playlist))
                {
                    if (!localPlayList.isSamePlaylist(thePlayList))
                    {
                        return;
                    }

                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise the item is looked up in thePlayList, first by
                    // item and then by URI. Example: if index 4 of the service list now holds
                    // another item and the current item sits at 7 in thePlayList, 7 becomes the
                    // current index.
                    int index = localPlayList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(localPlayList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = thePlayList.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = thePlayList.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves thePlayList's current index unchanged.
                    if (thePlayList.isValidIndex(index))
                    {
                        thePlayList.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service holds a playlist, even when
                // the index was not changed.
                thePlayList.playbackState =
                    audioService.getState();
            }

            audioService.setPlaylist(thePlayList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Polls the position once a second while playing. It stops when the service or seek bar is
     * missing or playback ends; onStop nulls seekBar, which also ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            int longValue = audioService.getPosition();

            if (longValue != -1)
            {
                seekBar.setProgress(longValue);
                setCurrentTimeText(TimeFormatter.format(longValue));
            }
            else
            {
                // A -1 position is passed to the bar, which clamps it to 0, and the label shows
                // 0:00.
                seekBar.setProgress(longValue);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Reconciles each playlist track's cache record with the file system and the player off the UI
     * thread, then redraws the list if any record changed. It reads playlist, services and views
     * through its activity field.
     */
    final class CacheSyncTask
     extends AsyncTask<Void,
                       Void,
                       Boolean>
    {
        Audio39251 activity;

        /**
         * Returns true when any cache record was changed; with no playlist or no cache service it
         * returns false without touching anything.
         */
        @Override
        protected final Boolean doInBackground(Void... parameters)
        {
            boolean modified = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean useCache     = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioItem playingItem;
                    // When another playlist is playing, playingPlaylist is false and none of this
                    // playlist's tracks is treated as playing.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (playingPlaylist)
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        playingItem = AudioItem.empty();
                    }

                    int    trackIndex;
                    int    trackCount = activity.playlist.size();
                    String trackUri;
                    AudioItem audioItem;
                    boolean  isPlayingTrack;

                    // isCancelled is checked before each track, so onStop's cancel ends the loop
                    // between tracks.
                    for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            trackUri = audioItem.uri;
                            isPlayingTrack = audioItem.isSameAs(playingItem);

                            // Check to make sure we are not trying to save a
                            // cache item in a cache state it is not capable of being in.
                            if (activity.cacheService.isTracked(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);

                                // A record flagged as cached loses the flag when its file is gone
                                // or caching is off. A DOWNLOADED record without the flag gains it
                                // when the file exists and otherwise drops to NONE. Example: with
                                // useCache false, fileExists is false, so a cached record is
                                // unflagged.
                                if (cacheItem.cached)
                                {
                                    // Verify that the file still exists, if cache is on to begin with
                                    boolean fileExists = useCache &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                            .exists();


                                    if (!fileExists) {
                                        activity.cacheService.setFlag(trackUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that the file still exists, if cache is on to begin with
                                    boolean fileExists = useCache &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (fileExists) {
                                        activity.cacheService.setFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // Start the download if we need to
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // With auto-download on, QUEUED tracks that are downloadable and
                                // not live are started. PLAYING or STREAMING records for tracks
                                // that are not actually playing here become STOPPED.
                                if (autoDownload &&
                                    cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    // The Playing or Streaming status is no longer valid
                                    if (!playingPlaylist || !isPlayingTrack)
                                    {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The playing track's record is then set to STREAMING, PLAYING or
                            // PAUSED from the service state; a stopped service leaves it as it is.
                            if (playingPlaylist && isPlayingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the file checks run and play states are left
                    // alone.
                    int trackIndex;
                    int trackCount = activity.playlist.size();
                    AudioItem audioItem;

                    for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;

                            if (activity.cacheService.isTracked(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);

                                if (cacheItem.cached)
                                {
                                    boolean fileExists = useCache &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setFlag(trackUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = useCache &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (fileExists)
                                    {
                                        activity.cacheService.setFlag(trackUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return (new Boolean(modified));
        }

        /**
         * Runs on the UI thread and redraws only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Boolean result)
        {
            boolean updated = result;

            if (!isCancelled() && updated && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Connection to AudioService that shares this screen's playlist with the service, resolving
     * which instance both sides use.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // On connect it takes the service, refreshes the controls and starts blinking if paused on
        // this playlist, then reconciles the playlists. A pending auto-play or play request runs
        // next, and last the shuffle and repeat icons are set from the stored modes.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            audioService   = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound   = true;

            bindAudioService(); //Adjust play, pause buttons

            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null) blinkController.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist  = audioService.getPlaylist();

                // When the service holds a different non-empty playlist, the local one is not
                // pushed, so the service keeps playing the other list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist   = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // playTrack runs only after the playlist reconciliation above, so it starts on the
                // instance the service now shares.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlaylistPlay = false;
                }
                else
                {
                    if (pendingPlaylistPlay)
                    {
                        playTrack(0);
                        pendingPlaylistPlay = false;
                    }
                }
            }

            Playlist.ShuffleMode shuffleMode = readPlaylistMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = readRepeatMode();
            updateRepeatMode(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to the shared audio_cache.dat file, then
     * mergeAndDelete is called with this screen's Audio39251_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
   {
       @Override
       public final void onServiceConnected(final ComponentName className, final IBinder binder)
       {
           cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
           cacheBound = true;

           cacheService.changeFile("audio_cache.dat");
           cacheService.mergeAndDelete("Audio39251_cache.dat");
       }

       @Override
       public final void onServiceDisconnected(final ComponentName className)
       {
           cacheBound = false;
           playlistHolder = null;
       }
   };

    public class SetRingtoneReceiver
     extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context ctx, final Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so another
     * screen's playback leaves these controls alone. STATE_CHANGED updates buttons, blinking and
     * title and then redraws the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED
     * and ERROR set the title line.
     */
    public class AudioServiceReceiver
     extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context ctx, final Intent intent)
        {
            String action = intent.getAction();

            boolean ourPlaylist = isPlayingOurPlaylist();

            if (!ourPlaylist)
            {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);

                switch (state)
                {
                    // Preparing already shows the pause button and resets the bar, so a track that
                    // is still loading looks started.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        hideTrackProgress();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // The seek bar is found again because onStop may have cleared it. A real
                        // title is blanked, while the idle no_track text stays.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        hideTrackProgress();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // bindAudioService reads duration and position again and restarts the
                        // one-second updater.
                        bindAudioService();
                        updatePlayButtons(true);
                        hideTrackProgress();
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so row states follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the idle no_track string. A real text arriving after the
                // service has stopped is blanked when a non-idle title is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped && statusText != null &&
                       !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED install the manager's static playlist with the
     * stored modes, sync the service and rebuild the list and indicators; LOADED also saves the
     * list again and refreshes the controls. NOT_LOADED starts an expansion, and EXPANDED or an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver
     extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context ctx, final Intent intent)
        {
            boolean shouldServiceSync = true;
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, so it compares the service's list with the
                // old local one. A missing service blocks the sync; a service with no playlist
                // counts as syncable.
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    shouldServiceSync = false;
                }

                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readPlaylistMode();

                Playlist loadedPlayList = Audio39251_PlaylistManager.getCurrentPlaylist();

                if (loadedPlayList != null)
                {
                    playlist = loadedPlayList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the new list to the service; the
                    // shouldServiceSync step below repeats that when allowed.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Set the shuffle and repeat indicators.
                    shuffleMode = readPlaylistMode();
                    updateShuffleIndicator(shuffleMode);

                    repeatMode = readRepeatMode();
                    updateRepeatMode(repeatMode);

                    // The loaded list is written back at once through savePlaylistService.
                    savePlaylistService();

                    if (shouldServiceSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    bindAudioService();

                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the playlist from resources.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    shouldServiceSync = false;
                }

                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readPlaylistMode();

                Playlist expandedPlayList = Audio39251_PlaylistManager.getCurrentPlaylist();

                if (expandedPlayList != null)
                {
                    playlist = expandedPlayList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Set the shuffle and repeat indicators.
                    shuffleMode = readPlaylistMode();
                    updateShuffleIndicator(shuffleMode);

                    repeatMode = readRepeatMode();
                    updateRepeatMode(repeatMode);

                    if (shouldServiceSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                clearRefreshMenu();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                //Do nothing.
            }
            else
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws on a STATUS value that is not a PlaylistStatus name. Only
                // ERROR_EXPANDING changes the screen, by stopping the spinner.
                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            clearRefreshMenu();
                            break;
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver
     extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context ctx, final Intent intent)
        {
        }
    }

    /**
     * Static, so it holds the activity only through owner. When metadata arrives it closes the
     * progress dialog, fills the info fields and opens dialog 2, the same end state showTrackInfo
     * reaches for streams.
     */
    static final class MetadataTrackInfoListener
        implements MetadataListener
    {
        private final AudioItem item;
        MetadataTrackInfoListener(Audio39251 owner, AudioItem item)
        {
            this.item = item;
            this.owner = owner;
        }
        private final Audio39251 owner;
        @Override
        public final void onMetadataLoaded(TrackMetadata metadata)
        {
            // Dialog 3 is removed rather than dismissed, so the next info request builds a fresh
            // progress dialog.
            owner.removeDialog(3);
            owner.infoLoadTask = null;

            // Fields are filled before dialog 2 reads them. Null metadata blanks artist, album and
            // year so values from an earlier track do not show.
            owner.trackInfoTitle =
                item.title;
            if (metadata != null)
            {
                owner.trackInfoArtist =
                    metadata.artist;
                owner.trackInfoAlbum =
                    metadata.album;
                owner.trackInfoYear =
                    metadata.year;
            }
            else
            {
                owner.trackInfoArtist =
                    "";
                owner.trackInfoAlbum =
                    "";
                owner.trackInfoYear =
                    "";
            }
            owner.trackInfoShoutcast =
                "";
            owner.trackInfoDescription =
                item.description;

            owner.trackInfoScrollY = 0;

            // Time to show the Track Info dialog.
            owner.showingTrackInfo = true;
            owner.pendingTrackItem = null;
            owner.showDialog(2);

            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when dialog 3 opens with no pending item; it closes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    static final class UnableToGetInfoTask
        implements Runnable
    {
        UnableToGetInfoTask(Audio39251 owner)
        {
            this.owner = owner;
        }
        private final Audio39251 owner;
        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(
                    owner
                    , R.string.unable_to_get_track_info
                    , Toast.LENGTH_LONG).show();
        }
    }
}
