/*
 * Shows a track list with play, pause, seek, shuffle and repeat controls, and drives playback by
 * binding AudioService and sending it intents. The playlist is built from resource arrays or, when
 * expandable, loaded or expanded by Audio39300_PlaylistManager, which returns it through a static
 * field and a local broadcast to PlaylistManagerReceiver. onStart binds and registers receivers,
 * and onStop saves, unbinds and unregisters them. The connection callback reconciles the activity
 * and service playlists and runs any pending auto-play. Track info flows from showDialog(3)
 * through a background task to showTrackInfo, which swaps the spinner for dialog 2.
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

public class Audio39300 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last background colour passed to applyColors other than -1; it is applied to the control bar
     * found under R.id.music_controls.
     */
    private int controlsBackgroundColor;
    /**
     * Mirror of the text in the track title view. It is written even when the view cannot be
     * found, saved under "StatusText" and reapplied in onCreate. updatePlayerControls treats null
     * or the no_track string as a sign that the title should be refreshed from the service.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at the service while serviceBound is false. Until the first connection it is null, which is
     * why almost every caller checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When null, downloads and deletions fall back to starting AudioCacheService with an intent
     * instead of calling it directly, and CacheSyncTask scans nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; its doInBackground checks isCancelled between items, so
     * cancelling ends the scan early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, both only while showingTrackInfo is true.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. showTrackInfo resets it to 0 for new info;
     * onSaveInstanceState captures it and onPrepareDialog reapplies it after layout, so the dialog
     * reopens at the same spot after recreation.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of the track info dialog. fillTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled under "GettingTrackInfo"; a non-null value
     * on recreation marks a fetch that was under way. showTrackInfo and a cancel of the spinner
     * clear it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewTrackInfoUrl compares against; a stream item whose uri equals it skips the
     * network fetch and shows empty info at once. It is saved and restored with the instance
     * state.
     */
    volatile String lastBad7Html;
    /**
     * True when the track arrays need the playlist manager to build the list. It gates saving in
     * onStop and the reload in onRestart, and is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service and a playlist are both ready. onCreate sets it
     * false; onServiceConnected and updatePlaylistView clear it after acting on it.
     */
    private boolean playFirstOnConnect;
    /**
     * True while the activity is being retained across a configuration change; onPause resets it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while the menu keeps it (needRefresh true); showRefreshing
     * and hideRefreshing expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh indicator request made before the menu existed; onCreateOptionsMenu
     * honours it once refreshMenuItem is found. Saved with the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is up; set by showTrackInfo, cleared by its OK button or by cancel, and
     * saved so the dialog contents are rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance and PlaylistManagerReceiver with the manager's result, so any other holder of the
     * old reference no longer sees changes made through this field.
     */
    private Playlist currentPlaylist;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to ListNames.getName for the fallback share text; starts at -1.
     */
    int selectedTrack = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, as the context menu groups use them) and
     * track position carried across the write-settings screen and the permission dialogs. -1 in
     * either means nothing is pending, and the type doubles as the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Initial tints, replaced by applyThemeColors when a toolbar theme or an explicit colour is
     * available. activeColor marks the transport controls and enabled modes; inactiveColor marks
     * shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback and bindingInProgress by each caller of
     * bindService; together they keep onStart from binding a second time before the first callback
     * arrives. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Switches for the context menu entries. The three sound switches start false and are checked
     * again in onContextItemSelected; sharing is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink, flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
     * dialog code use it to run UI work after the current call has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * onServiceConnected and updatePlaylistView first has both a playlist and the service consumes
     * it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. On connect it refreshes the controls, starts the paused
     * blink, reconciles playlists and performs any pending auto-play; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder wraps a reference to the service; the result of get() is null-checked
            // below before the service is used.
            Audio39300.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio39300.this.serviceBound = true;
            Audio39300.this.updatePlayerControls();
            // A service paused on this screen's list starts the elapsed time blinking, as the
            // Paused broadcast does.
            if (Audio39300.this.audioService != null && Audio39300.this.isPlayingPlaylist() && Audio39300.this.audioService.getState() == AudioService.PlaybackState.Paused)
            {
                Audio39300.this.startBlinking();
            }

            // If the service already holds a non-empty list that is the same as ours, the activity
            // adopts the service's instance so both share one current index and state; if the
            // service holds nothing, ours is handed over. A non-empty different list in the
            // service is left alone. Both hand-overs reset retryCount and turn auto-resume off.
            if (Audio39300.this.currentPlaylist != null && Audio39300.this.audioService != null)
            {
                Playlist servicePlaylist = Audio39300.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Audio39300.this.currentPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        Audio39300.this.currentPlaylist = servicePlaylist;
                        Audio39300.this.audioService.retryCount = 0;
                        Audio39300.this.audioService.setAutoResume(false);
                        // The adapter is switched to the adopted instance as well, so the list and
                        // currentPlaylist hold the same object.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio39300.this.recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Audio39300.this.audioService.setPlaylist(Audio39300.this.currentPlaylist);
                    Audio39300.this.audioService.retryCount = 0;
                    Audio39300.this.audioService.setAutoResume(false);
                }

                // A pending auto-play track outranks playFirstOnConnect, and both are cleared here
                // so updatePlaylistView does not start the same playback again. Example: launched
                // with AutoPlayTrack 4, track 4 is played and autoPlayTrack returns to -1.
                if (Audio39300.this.autoPlayTrack >= 0)
                {
                    Audio39300.this.playTrack(Audio39300.this.autoPlayTrack);
                    Audio39300.this.autoPlayTrack = -1;
                    Audio39300.this.playFirstOnConnect = false;
                }
                else if (Audio39300.this.playFirstOnConnect)
                {
                    Audio39300.this.playTrack(0);
                    Audio39300.this.playFirstOnConnect = false;
                }
            }

            // Runs on every connection, even when no playlist exists yet.
            Audio39300.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still points at the old service, so null
            // checks elsewhere keep passing until onDestroy.
            Audio39300.this.serviceBound = false;
        }
    };

    /**
     * Cache service binding. On connect the service is first switched to the shared data file
     * "audio_cache.dat", and only then is the file named after this activity merged and deleted.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio39300.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio39300.this.cacheServiceBound = true;
            Audio39300.this.cacheService.changeFile("audio_cache.dat");
            Audio39300.this.cacheService.mergeAndDelete("Audio39300_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // A disconnect also drops the metadata loader.
            Audio39300.this.cacheServiceBound = false;
            Audio39300.this.metadataLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, giving a blinking elapsed
     * time while paused. startBlinking and stopBlinking drive the timer, and stopBlinking makes
     * the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio39300.this.currentTimeView != null)
            {
                if (Audio39300.this.blinkVisible)
                {
                    Audio39300.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio39300.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio39300.this.blinkVisible = !Audio39300.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second. It re-posts itself only while the service
     * reports playing and seekBar is non-null, so pausing, stopping or onStop (which nulls
     * seekBar) ends the chain. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio39300.this.audioService != null)
            {
                if (Audio39300.this.seekBar != null)
                {
                    int currentPosition = Audio39300.this.audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        Audio39300.this.seekBar.setProgress(currentPosition);
                        Audio39300.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        Audio39300.this.seekBar.setProgress(currentPosition);
                        Audio39300.this.setCurrentTime("0:00");
                    }

                    if (Audio39300.this.audioService.isPlaying())
                    {
                        Audio39300.this.seekBar.postDelayed(Audio39300.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39300_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the control stub is inflated before any view lookup, saved state is read
     * before the playlist decision because the track info flags choose the reload age, and the
     * playlist is built or requested before onStart binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39300_activity_title);
        // Inflating the stub replaces it with the music_controls layout; if nothing is inflated,
        // the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the ids from music_controls.
            // applyColors and the findViewById calls below depend on those ids.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on each state change; the other buttons only need this activity as
        // click listener.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used here and in later methods without a
        // null check. setHasFixedSize tells RecyclerView that adapter changes do not resize the
        // view itself.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // True when the info dialog was showing or a fetch was in progress before recreation; it
        // makes loadPlaylist pass a zero maximum age instead of a day.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplied at once so the title survives recreation before the service reconnects.
            if (this.statusText != null)
            {
                setStatusText(this.statusText);
            }

            // These flags restore the refresh indicator state and the expandability decided on an
            // earlier run.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Only a fresh launch reads AutoPlayTrack; on recreation the bundle is non-null, so the
        // same intent does not start playback a second time.
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // With the manager idle, an expandable list is requested from "Audio39300_playlist.json"
        // with a maximum age of 86400000 ms (24 hours), or 0 while track info is up or pending,
        // and the result arrives later in PlaylistManagerReceiver. A fixed list is built here at
        // once from the four resource arrays with the stored shuffle and repeat modes.
        if (!Audio39300_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39300_track_types, R.array.Audio39300_track_files);
            if (this.playlistExpandable)
            {
                this.needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio39300/playlist_341749_214224_39300";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio39300_track_files, R.array.Audio39300_track_titles, R.array.Audio39300_track_descriptions, R.array.Audio39300_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.currentPlaylist = resourceBuilder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // While the manager is already loading or expanding, no new request is made and the
            // pending result reaches the broadcast receiver. Only a fresh start recomputes
            // expandability; a running expand brings up the refresh indicator.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39300_track_types, R.array.Audio39300_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio39300_PlaylistManager.isExpanding(this))
            {
                this.showRefreshing();
            }
        }

        // The hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded again whenever refreshAds runs.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A colour of -1 means take activeColor from the toolbar theme's primary colour; any other
     * value is used as is. With -1 and no toolbar theme, activeColor keeps its earlier value.
     * inactiveColor equals activeColor unless a toolbar theme exists, in which case ThemeUtils
     * derives it from activeColor. Shuffle and repeat get inactiveColor until updateShuffleIcon
     * and updateRepeatIcon retint them by mode.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * A background of -1 leaves the control bar's background as it is; the foreground goes to
     * applyThemeColors, where -1 again means the theme colour. The cast assumes the view with
     * R.id.music_controls is a LinearLayout.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    private static String getEventName()
    {
        // Yields "audio_event": "Audio" lower-cased, then the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding and receiver registration are guarded, so a second onStart without onStop adds
     * nothing twice; onStop nulls the receivers, so each start registers fresh ones.
     * BIND_AUTO_CREATE creates the service when needed, and updatePlayerControls refreshes the
     * controls with whatever service reference is already held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingInProgress)
        {
            this.bindingInProgress = true;
            // The START action and player type 0 travel in the bind intent.
            Intent startServiceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            // All three receivers go through LocalBroadcastManager, so only broadcasts sent inside
            // this process reach them. Each filter lists the actions its receiver's onReceive
            // compares against.
            IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        this.updatePlayerControls();
    }

    /**
     * On coming back from stopped, an expandable list follows the manager's status: EXPANDED
     * starts a new expand, SAVED reloads the saved file accepting up to a day of age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39300_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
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
     * Runs on every pause, so the scroll position and playback info are written with a synchronous
     * commit before the activity can be stopped.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, then releases
     * everything onStart acquired. trackTitleView and seekBar are nulled so the next lookup finds
     * them again, and a null seekBar also ends the progressUpdater chain on its next tick.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio39300_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            // cancel(true) also interrupts the worker thread if the scan is running.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled and dropped, and the pending item and service reference
        // cleared, before the base class finishes destruction; the blink timer is stopped so it no
        // longer touches the time view.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinkTimer != null)
        {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys onCreate reads back. The scroll position comes from the live dialog only
        // while it shows; otherwise no "TrackInfoScrollY" is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built without tracks but carrying path, modes and owner through
     * its static setCurrentPlaylist, then starts the EXPAND action with the resource array ids.
     * SAVE_AFTER_EXPANDING asks the manager to save the result under "Audio39300_playlist.json".
     * The expanded list comes back as PLAYLIST_EXPANDED, which hides the indicator shown here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39300_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio39300/playlist_341749_214224_39300";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio39300_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39300_track_files);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39300_track_titles);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39300_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39300_track_types);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39300_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        this.showRefreshing();
    }

    /**
     * Installs the adapter the first time and swaps the playlist into it afterwards, then scrolls
     * to the "listIndex" that saveListPosition stored, or row 0. Auto-play runs only when the
     * service is stopped, or paused on another list; a service playing, or paused on this list, is
     * left alone. Example: service paused on this same list with autoPlayTrack 2, so nothing
     * starts, yet autoPlayTrack returns to -1.
     */
    private void updatePlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio39300));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(this.currentPlaylist);
            }
        }

        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int prevIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(prevIndex);
            }
        }

        if (this.currentPlaylist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean sameList = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or else paused on a different
                // list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList)
                {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request, playFirstOnConnect decides; when it is false the
                // method returns before clearing anything.
                if (!this.playFirstOnConnect)
                {
                    return;
                }

                boolean sameList = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList)
                {
                    this.playTrack(0);
                }
            }

            this.playFirstOnConnect = false;
        }
    }

    @Override
    public final void onItemClick(int track)
    {
        // Negative positions are ignored.
        if (track < 0)
        {
            return;
        }

        this.playTrack(track);
        getEventName();
        getString(R.string.Audio39300_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39300");
    }

    /**
     * Moves the playlist's current index first, so the index changes even when playback cannot
     * start. Playback needs an adapter item at position and a service; the playlist is then
     * pushed, retries reset, auto-resume turned off and the play action started with TRACK_INDEX.
     * Without a binding, the same intent binds the service and the control refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int position)
    {
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent playAudioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playAudioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
            startService(playAudioIntent);
            // Makes setStatusText look the title view up again.
            this.trackTitleView = null;
            if (!this.serviceBound)
            {
                this.bindingInProgress = true;
                bindService(playAudioIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlayerControls();
        }
    }

    /**
     * A named preferences file shared by any code that opens the same name, separate from this
     * activity's getPreferences file used for the list position. It holds "REPEAT_MODE" and
     * "PLAYLIST_MODE".
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this playlist and the icon, then persists it with commit,
     * which writes synchronously. A toast appears only for a non-empty message, so menu choices
     * pass null and button taps pass text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on shuffles this playlist. The service's list gets the mode too but is
     * shuffled again only when hasSameOrder reports an order different from ours, or when there is
     * no playlist here. Turning shuffle off only changes the mode; no order is restored in this
     * method.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist != null ? !servicePlaylist.hasSameOrder(this.currentPlaylist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; null is reached only when getAudioPreferences returns null, and
     * then the playlist, the service and OFF are tried in that order. Enum.valueOf throws on a
     * name that is not a RepeatMode constant, so the stored string must come from
     * RepeatMode.name(), as setRepeatMode writes it.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPreferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }

        if (repeatMode == null)
        {
            if (this.currentPlaylist != null)
            {
                repeatMode = this.currentPlaylist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with "PLAYLIST_MODE" as key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedPreferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }

        if (shuffleMode == null)
        {
            if (this.currentPlaylist != null)
            {
                shuffleMode = this.currentPlaylist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list, and that is stored as row 0.
            int firstCompletelyVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1)
            {
                firstCompletelyVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", firstCompletelyVisible);
                    // The playback state is stored by enum name, together with the current index,
                    // in the same commit.
                    if (this.currentPlaylist != null)
                    {
                        edit.putString("playerState", this.currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar or removed, and the refresh item stays only when
     * needRefresh is set. If showRefreshing ran before this menu existed, progressPending makes it
     * run now that refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
            {
                this.showRefreshing();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                MenuItem menuItemLocal = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItemLocal != null)
                {
                    menuItemLocal.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem menuItemLocal = subMenu.findItem(id);
                if (menuItemLocal != null)
                {
                    menuItemLocal.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for handled items and otherwise defers to the base class. The repeat
        // entries count as handled only when a playlist exists, and the shuffle entries change the
        // mode but report false, so the base class sees them as well.
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the expand, so updatePlaylistView can return to
            // it when the expanded list arrives.
            saveListPosition();
            this.expandPlaylist();
            getEventName();
            getString(R.string.Audio39300_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio39300");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (this.currentPlaylist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }

            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (this.currentPlaylist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }

            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (this.currentPlaylist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }

            handled = false;
            break;
        // With a service track, the text is the now-playing text unless it is empty or equals
        // no_track, plus the uri when the item is remote. Example: now-playing "Psalm 23" on a
        // remote item with uri U gives listening_to("Psalm 23"), a space, then U. Without a
        // service track the playlist's current item is used.
        case R.id.share:
            String nowText = "";
            if (this.audioService != null && this.audioService.hasTrack())
            {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    nowText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (nowText.length() > 0)
                    {
                        nowText = nowText + " ";
                    }

                    nowText = nowText + currentItem.uri;
                }
            }
            else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1)
            {
                nowText = this.getShareText(this.currentPlaylist.getCurrentItem());
            }

            // An empty nowText falls back to the ListNames name for selectedTrack; e.g. a service
            // track with no_track text on a local item gives empty text here.
            String shareText = nowText.length() == 0 ? getString(R.string.listening_to, ListNames.getName(this, this.selectedTrack)) : nowText;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(sendIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (this.audioService != null)
            {
                // Stop from the menu is a service action and needs no playlist.
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service holds this screen's playlist by isSamePlaylist; receivers and
        // controls use it to ignore playback of other lists.
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each menu item's id is the row position and its group is the action, so
        // onContextItemSelected recovers both. Group 6 is track info, 1 to 3 the sound
        // assignments, 4 share; the ringtone entry also needs hasTelephony.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position))
        {
            AudioItem audioItem = this.currentPlaylist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareTrackEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // getItemId carries the row position and getGroupId the action. Group 6 opens the info
        // spinner, 1 to 3 need the write-settings grant and then storage permission, 4 shares, and
        // 11 to 19 handle download, playback and cache actions. Any recognised group returns true;
        // unknown groups and id -1 go to the base class.
        int selectedId = item.getItemId();
        if (selectedId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent shareIntent = null;
                boolean changed = false;
                switch (groupId)
                {
                case 1:
                    if (this.ringtoneEnabled)
                    {
                        // With settings writable the flow goes straight to the storage check;
                        // otherwise requestWriteSettings shows a rationale and opens the system
                        // screen, and onActivityResult resumes with the same type and position.
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(1, selectedId);
                            break;
                        }

                        this.requestWriteSettings(1, selectedId);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(2, selectedId);
                            break;
                        }

                        this.requestWriteSettings(2, selectedId);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(3, selectedId);
                            break;
                        }

                        this.requestWriteSettings(3, selectedId);
                    }
                    break;
                case 4:
                    if (this.shareTrackEnabled)
                    {
                        if (this.currentPlaylist != null)
                        {
                            AudioItem audioItem = this.currentPlaylist.getItem(selectedId);
                            if (audioItem != null)
                            {
                                String text = this.getShareText(audioItem);
                                // getShareText wraps its text with listening_to; the ListNames
                                // fallback applies only when that result is empty.
                                String shareText = text.length() == 0 ? getString(R.string.listening_to, ListNames.getName(this, this.selectedTrack)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    switch (groupId)
                    {
                    // Download then play: a PendingIntent for a PLAY action with this track, the
                    // playlist id, the manager prefix, the title and a nested PendingIntent that
                    // loads "Audio39300_playlist.json" is handed to the cache service. Items that
                    // are not downloadable, or are live streams, are skipped.
                    case 11:
                        if (this.currentPlaylist != null)
                        {
                            AudioItem audioItem = this.currentPlaylist.getItem(selectedId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Distinct request codes keep these PendingIntents apart: with
                                // flags 0, an existing PendingIntent with equal action, component
                                // and request code would be returned with its old extras.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.currentPlaylist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", selectedId);
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                {
                                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                                }

                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39300_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio39300_PlaylistManager.createLoadIntent(this, "Audio39300_playlist.json");
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null)
                                {
                                    // With the cache service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                                    // same PendingIntent.
                                    if (this.cacheService != null)
                                    {
                                        this.cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio39300_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio39300");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only, with the same downloadable and not-live checks and the same
                    // intent fallback, AUTOPLAY false.
                    case 12:
                        if (this.currentPlaylist != null)
                        {
                            AudioItem audioItem = this.currentPlaylist.getItem(selectedId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (this.cacheService != null)
                                {
                                    this.cacheService.download(audioItem.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case 13:
                        if (this.currentPlaylist != null && this.cacheService != null)
                        {
                            AudioItem audioItem = this.currentPlaylist.getItem(selectedId);
                            if (audioItem != null)
                            {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the selected row through playTrack.
                    case 14:
                        this.playTrack(selectedId);
                        getEventName();
                        getString(R.string.Audio39300_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39300");
                        break;
                    case 15:
                        this.playTrack(selectedId);
                        getEventName();
                        getString(R.string.Audio39300_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39300");
                        break;
                    // Pause and stop act only when the service plays this list and the selected
                    // row is its current track; on any other row nothing happens.
                    case 16:
                        if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(selectedId))
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(selectedId))
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    // Restart from the start: for the current track the service seeks to 0 and the
                    // stored progress is reset; for another row only the stored progress is reset,
                    // which needs the cache service. The list is redrawn only when something
                    // changed.
                    case 18:
                        if (this.audioService != null && this.currentPlaylist != null)
                        {
                            if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(selectedId))
                            {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null)
                                {
                                    this.cacheService.setProgress2(this.currentPlaylist.getUri(selectedId), 0);
                                }

                                changed = true;
                            }
                            else if (this.cacheService != null)
                            {
                                this.cacheService.setProgress2(this.currentPlaylist.getUri(selectedId), 0);
                                changed = true;
                            }

                            if (changed)
                            {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file of the row, directly or through a DELETE intent.
                    case 19:
                        if (this.currentPlaylist != null)
                        {
                            AudioItem audioItem = this.currentPlaylist.getItem(selectedId);
                            if (audioItem != null)
                            {
                                if (this.cacheService != null)
                                {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                    }
                    break;
                }
            }
            else if (this.currentPlaylist != null)
            {
                // The item is parked in pendingTrackInfoItem and dialog 3 shown; onPrepareDialog
                // picks it up and starts the fetch.
                AudioItem audioItem = this.currentPlaylist.getItem(selectedId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records type and position, then asks for WRITE_EXTERNAL_STORAGE: after a rationale when the
     * system says one should be shown, directly otherwise, with the type as request code, so the
     * answer arrives in onRequestPermissionsResult. When already granted the sound is set at once,
     * type 3 mapping to sound type 4 while 1 and 2 pass through, and the pending pair is cleared.
     */
    private void requestStoragePermission(int permissionRequestCode, int position)
    {
        this.pendingRequestType = permissionRequestCode;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both buttons share this listener, so which decides: positive requests
                        // the permission with the stored type, anything else drops the pending
                        // request.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio39300.this.pendingRequestType = -1;
                            Audio39300.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio39300.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio39300.this.pendingRequestType);
                            return;
                        default:
                            Audio39300.this.pendingRequestType = -1;
                            Audio39300.this.pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio39300.this.pendingRequestType = -1;
                        Audio39300.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            return;
        }

        switch (permissionRequestCode)
        {
        case 1:
            this.setTrackAs(position, 1);
            break;
        case 2:
            this.setTrackAs(position, 2);
            break;
        case 3:
            this.setTrackAs(position, 4);
            break;
        default:
            break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons get okListener, which tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * grantResults holds 0 (PERMISSION_GRANTED) for a granted permission and can be empty when the
     * request was interrupted, hence the length check. Codes 1 to 3 map to sound types 1, 2 and 4
     * with the stored position; the pending pair is cleared after every result, denials included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setTrackAs(this.pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setTrackAs(this.pendingTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setTrackAs(this.pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Shows a rationale and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult continues from there with the stored type and position.
     */
    private void requestWriteSettings(int permissionRequestCode, int position)
    {
        this.pendingRequestType = permissionRequestCode;
        this.pendingTrackIndex = position;
        this.showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio39300.this.pendingRequestType = -1;
                    Audio39300.this.pendingTrackIndex = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                    Audio39300.this.startActivityForResult(intent, 50);
                    return;
                default:
                    Audio39300.this.pendingRequestType = -1;
                    Audio39300.this.pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio39300.this.pendingRequestType = -1;
                Audio39300.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task and pending item at once, then posts the UI work to the main thread. The
     * posted code removes spinner dialog 3, fills the fields, resets the scroll and shows dialog
     * 2; the analytics label records whether the uri differs from lastBad7Html.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio39300.this.removeDialog(3);
                    Audio39300.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio39300.this.trackInfoScrollY = 0;
                    Audio39300.this.showingTrackInfo = true;
                    Audio39300.this.showDialog(2);
                    if (Audio39300.this.isNewTrackInfoUrl(audioItem.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String url)
    {
        // False for a null uri or one equal to lastBad7Html; while lastBad7Html is null, every
        // non-null uri counts as new.
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * Dialog 2 is the info dialog, its inflated view kept in trackInfoView; its OK button and
     * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate spinner; cancelling it
     * cancels the task, clears the pending item and removes the dialog, but only when a task
     * exists.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        Audio39300.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Audio39300.this.showingTrackInfo = false;
                    }
                }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    if (Audio39300.this.trackInfoTask != null)
                    {
                        Audio39300.this.trackInfoTask.cancel(true);
                        Audio39300.this.trackInfoTask = null;
                        Audio39300.this.pendingTrackInfoItem = null;
                        Audio39300.this.removeDialog(3);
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

    /**
     * Runs on every showDialog. For dialog 2 it copies the stored strings into the view, hiding
     * each heading, line and text trio whose value is null or empty; for dialog 3 it starts the
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled unless the dialog is flagged as showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or null title shows track_has_no_title instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The stored scroll is applied in a post so it runs after the new text is
                        // laid out; it is restored only on this path, when a description exists.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio39300.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == 3)
        {
            // Starts the fetch that fits the item type: a stream URL unless it equals
            // lastBad7Html, an asset through its file descriptor, and otherwise a file path. Every
            // path ends in the track info dialog, which replaces this spinner.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    if (isNewTrackInfoUrl(audioItem.uri))
                    {
                        this.pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo)
                            {
                                Audio39300.this.showTrackInfo(audioItem, shoutcastInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio39300$16(this, audioItem));
                        // Kept in trackInfoTask so that cancelling the spinner or onDestroy can
                        // stop it.
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // A stream uri equal to lastBad7Html skips the network and shows empty stream
                    // info at once.
                    this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = audioItem;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(ShoutcastInfo shoutcastInfo)
                    {
                        Audio39300.this.showTrackInfo(audioItem, shoutcastInfo);
                    }
                };
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio39300$17(this, audioItem));
                    this.trackInfoTask = assetInfoTask;
                    try
                    {
                        // The asset path gets the playlist folder as prefix when the folder is
                        // non-empty: folder "audio" and uri "01.mp3" open "audio/01.mp3". openFd
                        // throws for a missing asset and for one stored compressed, and both land
                        // in the catch.
                        String fileName = audioItem.uri;
                        String assetRootPath = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        String fileUri = assetRootPath != null && !"".equals(assetRootPath) ? assetRootPath + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileUri)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the info dialog still opens, with empty stream info, posted
                        // so it runs after this onPrepareDialog call returns.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio39300.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other item is read by file path through FileInfoTask.
                FileInfoTask fileInfoTask = new FileInfoTask(new Audio39300$17(this, audioItem));
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // A null item removes the spinner, with a toast. The removal is posted so it runs after
            // showDialog has finished showing the dialog.
            if (this.handler != null)
            {
                this.handler.post(new Audio39300$19(this));
            }

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen. If the grant now holds and a request is
        // pending, the flow continues with the storage permission; otherwise the pending pair is
        // dropped. The base class always sees the result.
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1)
                {
                    this.requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // A null TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackAs(int position, int type)
    {
        // Without external storage, no sound is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Checks run in order: playlist present, index valid with an item, not a live stream,
            // and telephony for ringtones (type 1); each failure shows its own toast. Success
            // starts SetRingtoneService with the item, the playlist folder and the type, and its
            // answer comes back as a RINGTONE_SET or ERROR broadcast.
            if (this.currentPlaylist != null)
            {
                AudioItem audioItem = this.currentPlaylist.isValidIndex(position) ? this.currentPlaylist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Types 1, 2 and 4 name ringtone, notification and alarm; the callers here pass only these,
     * and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String s;
        switch (type)
        {
        case 1:
            s = getString(R.string.ringtone);
            break;
        case 2:
            s = getString(R.string.notification_sound);
            break;
        case 4:
            s = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty and appends the uri
     * for remote items. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with
     * none of the three the bare title stays. Without a title the uri alone is used, and a null
     * item gives an empty string; every result is wrapped by listening_to.
     */
    private String getShareText(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // The title is non-empty here, so the remote form is title, a space, then the uri.
                shareText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    shareText = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * onCreate registers this on the play, pause, prev, next, shuffle and repeat buttons. Play
     * starts the playlist's current index, or 0 without a playlist; pause and stop send their
     * actions. Prev and next go to the service only when it plays this list; otherwise they move
     * this playlist's index and redraw the list without starting playback. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // The playlist is pushed before every play, so the service plays from this
                    // screen's list and drops any other list it held.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.retryCount = 0;
                    Intent playAudioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playAudioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    playAudioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(playAudioIntent);
                    getEventName();
                    getString(R.string.Audio39300_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39300");
                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else
            {
                if (id == R.id.prev)
                {
                    if (this.isPlayingPlaylist())
                    {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.currentPlaylist != null)
                    {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if (id == R.id.next)
                {
                    if (this.isPlayingPlaylist())
                    {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.currentPlaylist != null)
                    {
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if (id == R.id.indicator_shuffle)
                {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }

                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }

                if (id == R.id.indicator_repeat)
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item available it expands the action view and clears the pending flag;
     * otherwise the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshing()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
            return;
        }

        this.progressPending = true;
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not show
     * an indicator that is no longer wanted.
     */
    private void hideRefreshing()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Finds the seek bar each time because onStop nulls it; without one nothing is updated. If the
     * service plays this list, the bar is enabled with the duration as maximum, position, times
     * and title are refreshed, and progressUpdater starts while playing. Otherwise the controls
     * return to idle: bar disabled at 0, play button shown, times "0:00", no_track title, blinking
     * stopped and the list redrawn.
     */
    private void updatePlayerControls()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed when the view has not been looked up, or holds
                    // nothing or the no_track string; a title set by a broadcast is otherwise
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }

                    int seek = this.audioService.getPosition();
                    if (seek != -1)
                    {
                        this.seekBar.setProgress(seek);
                        this.setCurrentTime(TimeFormatter.format(seek));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh and checks isPlayingPlaylist again at
                // drag time, so the elapsed-time label follows the drag even when no seek is sent.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio39300.this.audioService != null)
                        {
                            if (Audio39300.this.isPlayingPlaylist())
                            {
                                Audio39300.this.audioService.seekTo(progress);
                            }

                            Audio39300.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setStatusText(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Results reach PlaylistManagerReceiver as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * starts an expand; maxAge travels as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistLoaderIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.action.LOAD", null, this, Audio39300_PlaylistManager.class);
        playlistLoaderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39300_playlist.json");
        playlistLoaderIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(playlistLoaderIntent);
    }

    /**
     * The playlist goes through the manager's static field before the SAVE action starts; the
     * outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.action.SAVE", null, this, Audio39300_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39300_playlist.json");
        Audio39300_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(saveIntent);
    }

    /**
     * Shows exactly one of the two buttons when both exist: pause while the service plays this
     * list, play otherwise, so playback of another list counts as not playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && this.isPlayingPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
     * the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            case SHUFFLE:
                imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
     * and differ only by the inactive or active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                return;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                return;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the one cached Toast is reused, so a new message
     * replaces the current one.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached in fields.
     */
    private void setTotalTime(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored before the view lookup, so statusText holds it even when the view is
     * missing.
     */
    private void setStatusText(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Acts only when the time view has been found; the view is made visible because the timer can
     * stop during the hidden phase.
     */
    private void stopBlinking()
    {
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a cache service and a non-empty name whose path from getFilePath exists on
     * disk; CacheSyncTask calls it from its background loop.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stream info other than ShoutcastInfo.empty(), compared by reference, puts the current song
     * under the item title after two line breaks and builds a five-line block of status, listener
     * counts and bitrate. Example: title "Live" with song "Hymn" gives "Live", a blank line, then
     * "Hymn". Otherwise the title alone is used and the stream block is empty, which hides that
     * section.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = audioItem.title;
            }

            // status 0 selects the offline text; any other value selects online.
            this.trackInfoShoutcast = new StringBuilder()
                .append(this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        }
        else
        {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        // No file tags come this way: these three are cleared, so the artist, album and year
        // sections stay hidden in the dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Resets the bar and elapsed time to zero, looking the bar up again if onStop cleared it.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    /**
     * Aligns the service's list with playlist, then hands it over. If the service holds a
     * different list by isSamePlaylist, nothing changes. For the same list with differing
     * contents, the current track carries over: the service's index if its item is still the
     * service's current item, else indexOf and then indexOfUri in playlist. Example: service at
     * index 3, its item now at 5, so index 5 is set. The playback state is then copied.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (this.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // Callers pass currentPlaylist, so this compares the service's list with the
                // argument itself.
                if (!servicePlaylist.matches(this.currentPlaylist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentTrack = playlist.indexOf(audioItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // When neither search finds the item the index stays -1 and setCurrentIndex is
                    // skipped.
                    if (playlist.isValidIndex(currentTrack))
                    {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                playlist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    private void updateModeIcons()
    {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Overridden with an empty body, so the base class's onUserLeaveHint does not run.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED replace currentPlaylist with the
     * manager's list, reapply the stored modes, sync it with the service, refresh the list and
     * icons, and hand it to the service when adoptPlaylist holds; LOADED also saves it, while
     * EXPANDED hides the refresh indicator. NOT_LOADED starts an expand, and an ERROR with
     * ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean adoptPlaylist = true;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before currentPlaylist is replaced, so it compares the service's list
                // with the old one. The service gets the new list only if it has none or holds
                // this same list; a null service sets false, which guards the later audioService
                // use.
                if (Audio39300.this.audioService == null || Audio39300.this.audioService.getPlaylist() != null && !Audio39300.this.audioService.getPlaylist().isSamePlaylist(Audio39300.this.currentPlaylist))
                {
                    adoptPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio39300.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39300.this.getShuffleMode();
                // The loaded list comes through the manager's static field, not the intent; a null
                // there leaves everything as it was.
                Playlist loadedPlaylist = Audio39300_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio39300.this.currentPlaylist = loadedPlaylist;
                    Audio39300.this.currentPlaylist.repeatMode = repeatMode;
                    Audio39300.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio39300.this.syncServicePlaylist(Audio39300.this.currentPlaylist);
                    Audio39300.this.updatePlaylistView();
                    Audio39300.this.updateModeIcons();
                    // The loaded list, with its reapplied modes, is written back through
                    // savePlaylist at once.
                    Audio39300.this.savePlaylist();
                    if (adoptPlaylist)
                    {
                        Audio39300.this.audioService.setPlaylist(Audio39300.this.currentPlaylist);
                        Audio39300.this.audioService.retryCount = 0;
                    }

                    Audio39300.this.updatePlayerControls();
                    // A service paused on this list starts the time blinking, as
                    // onServiceConnected does.
                    if (Audio39300.this.audioService != null && Audio39300.this.isPlayingPlaylist() && Audio39300.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        Audio39300.this.startBlinking();
                    }
                }

                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Audio39300.this.expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (Audio39300.this.audioService == null || Audio39300.this.audioService.getPlaylist() != null && !Audio39300.this.audioService.getPlaylist().isSamePlaylist(Audio39300.this.currentPlaylist))
                {
                    adoptPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio39300.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39300.this.getShuffleMode();
                Playlist expandedPlaylist = Audio39300_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    Audio39300.this.currentPlaylist = expandedPlaylist;
                    Audio39300.this.currentPlaylist.repeatMode = repeatMode;
                    Audio39300.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio39300.this.syncServicePlaylist(Audio39300.this.currentPlaylist);
                    Audio39300.this.updatePlaylistView();
                    Audio39300.this.updateModeIcons();
                    if (adoptPlaylist)
                    {
                        Audio39300.this.audioService.setPlaylist(Audio39300.this.currentPlaylist);
                        Audio39300.this.audioService.retryCount = 0;
                    }
                }

                // The indicator is hidden even when the manager's static field holds no list.
                Audio39300.this.hideRefreshing();
                return;
            }

            // SAVED takes no action; only ERROR reads the STATUS extra, and only ERROR_EXPANDING
            // changes the UI. valueOf throws on a status string that is not a PlaylistStatus name.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        Audio39300.this.hideRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED drives the
     * buttons, blink and title; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio39300.this.isPlayingPlaylist())
            {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState; valueOf throws on a null or unknown
                // name.
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing resets bar and time and shows pause ahead of playback; Playing runs
                // the full controls refresh, which also starts the progress ticks; Paused starts
                // the blink; Stopped resets progress and blanks the title unless it already shows
                // no_track.
                case Preparing:
                    if (Audio39300.this.audioService != null)
                    {
                        Audio39300.this.setStatusText(Audio39300.this.audioService.getNowPlayingText());
                    }

                    Audio39300.this.updatePlayPauseButtons(true);
                    Audio39300.this.stopBlinking();
                    if (Audio39300.this.seekBar != null)
                    {
                        Audio39300.this.seekBar.setProgress(0);
                    }

                    Audio39300.this.setCurrentTime("0:00");
                    break;
                case Stopped:
                    Audio39300.this.resetProgress();
                    Audio39300.this.updatePlayPauseButtons(false);
                    Audio39300.this.stopBlinking();
                    if (Audio39300.this.statusText != null && !Audio39300.this.statusText.equals(Audio39300.this.getString(R.string.no_track)))
                    {
                        Audio39300.this.setStatusText("");
                    }
                    break;
                case Playing:
                    Audio39300.this.updatePlayerControls();
                    Audio39300.this.updatePlayPauseButtons(true);
                    Audio39300.this.stopBlinking();
                    break;
                case Paused:
                    Audio39300.this.updatePlayPauseButtons(false);
                    Audio39300.this.startBlinking();
                    break;
                default:
                    break;
                }

                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = Audio39300.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio39300.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    Audio39300.this.seekBar.setProgress(seekPosition);
                    Audio39300.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped and the title is not no_track blanks the title instead, matching what
                // Stopped sets.
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (Audio39300.this.audioService != null && Audio39300.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio39300.this.statusText != null && !Audio39300.this.statusText.equals(Audio39300.this.getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = Audio39300.this.getString(R.string.no_track);
                }

                Audio39300.this.setStatusText(nowPlaying);
                return;
            }

            // TRACK_CHANGED takes no action here; ERROR shows its message in the title when the
            // extra is non-null.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Audio39300.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Runs on the main thread after the scan; the list is redrawn only when the scan reported
         * a change and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && Audio39300.this.recyclerView != null)
            {
                RecyclerView.Adapter adapter = Audio39300.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the main thread and reads the activity's fields directly. Each tracked item is
         * reconciled with disk: a cached flag with no existing file, or with caching off, is
         * cleared; a DOWNLOADED item without the flag gets it if its file exists, else returns to
         * NONE. With a service, queued items download when auto-download is on, other PLAYING or
         * STREAMING items become STOPPED, and this list's current item takes PLAYING, STREAMING or
         * PAUSED from the service.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist playlist = Audio39300.this.currentPlaylist;
            boolean changed = false;
            if (playlist != null && Audio39300.this.cacheService != null)
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (Audio39300.this.audioService != null)
                {
                    boolean playingThisList = Audio39300.this.currentPlaylist.isSamePlaylist(Audio39300.this.audioService.getPlaylist());
                    // Outside this list currentItem is AudioItem.empty(), and isCurrent is further
                    // gated by playingThisList below.
                    AudioItem currentItem = playingThisList ? Audio39300.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Audio39300.this.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = Audio39300.this.currentPlaylist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (Audio39300.this.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = Audio39300.this.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && Audio39300.this.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        Audio39300.this.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && Audio39300.this.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        Audio39300.this.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        Audio39300.this.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        Audio39300.this.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent))
                                {
                                    Audio39300.this.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThisList && isCurrent)
                            {
                                if (Audio39300.this.audioService.isPlaying())
                                {
                                    if (Audio39300.this.audioService.isStreaming())
                                    {
                                        Audio39300.this.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        Audio39300.this.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!Audio39300.this.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    Audio39300.this.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flag and file reconciliation runs; playback
                    // states are left alone.
                    int count = Audio39300.this.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = Audio39300.this.currentPlaylist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (Audio39300.this.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = Audio39300.this.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && Audio39300.this.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    Audio39300.this.cacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && Audio39300.this.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        Audio39300.this.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        Audio39300.this.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (Audio39300.this.currentPlaylist != null)
            {
                AudioCacheService service = Audio39300.this.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        /**
         * A cancelled scan triggers no redraw.
         */
        @Override
        protected final void onCancelled() {}
    }
}
