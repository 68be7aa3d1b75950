/*
 * Shows one audio playlist in a RecyclerView, with a control bar for play, pause, previous, next,
 * shuffle and repeat, and drives playback through a bound AudioService. onCreate either builds the
 * playlist at once from resource arrays or, when those arrays are expandable, asks
 * Audio39274_PlaylistManager to load or expand it; the result comes back through
 * PlaylistManagerReceiver. onStart binds the player service and registers local receivers, and
 * onStop undoes both and saves the playlist, so the service field is usable only between them.
 * Shuffle and repeat live in shared preferences and are pushed to both the local and the service
 * playlist. Long-press menus start track-info lookups shown in dialogs, set system sounds after
 * permission round-trips, share, or control downloads through AudioCacheService.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio39274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it
     * with this activity and the fixed argument "none".
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() { return andromoHelper.isEnabled(this, "none"); }

    private static boolean firstLaunch = true;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause, so it is
     * true only while a configuration change is being retained.
     */
    private boolean retainingConfig;

    /**
     * Lower-cases the literal type name and appends a suffix, so the result is "audio_event".
     */
    private static String eventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The class list comes from a string-array resource, so it is changed by editing the resource,
     * not this code.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39274_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Primary colour last applied to the control bar; left at 0 when applyColors receives
     * 0xffffffff.
     */
    private int controlsBackgroundColor;

    /**
     * Called with the screen's colours; both arguments use 0xffffffff as the marker for "no
     * explicit colour".
     */
    @Override
    protected final void applyColors(int colorPrimary, int colorAccent)
    {
        // With 0xffffffff the bar keeps its layout background; any other primary colour is
        // remembered and painted onto the bar if the bar exists.
        if ((colorPrimary != 0xffffffff))
        {
            controlsBackgroundColor = colorPrimary;

            LinearLayout topBar;

            // The bar comes from a ViewStub, so the lookup can fail and the null check keeps the
            // call harmless.
            topBar = (LinearLayout)findViewById(R.id.music_controls);
            if ((topBar != null)) topBar.setBackgroundColor(controlsBackgroundColor);
        }

        // The accent is forwarded even when it is 0xffffffff, which applyToolbarTheme reads as a
        // request to take the colour from the toolbar theme.
        applyToolbarTheme(colorAccent);
    }

    /**
     * Passed to ListNames.getName to build the fallback share text when no track title or URI can
     * be found; starts at -1.
     */
    int lastTrackIndex = -1;

    /**
     * True while the track info dialog is open; saved across recreation so the dialog content and
     * scroll position can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Inflated dialog layout kept by onCreateDialog so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the description, saved while the dialog is open and re-applied by a
     * posted scrollTo in onPrepareDialog; reset to 0 for each new lookup.
     */
    private int trackInfoScrollY;
    /**
     * The trackInfo strings below are the dialog's content; onPrepareDialog shows each section
     * only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by every result path.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched; it is parcelled into the saved state so a lookup cut off
     * by recreation starts again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * URL recorded by TrackInfoDownloadListener.onError; isNewTrackInfo compares against it so a
     * stream that failed is not fetched again. Volatile, so a write from a listener callback is
     * seen by reads from other threads.
     */
    volatile String lastTrackInfoHtml;
    /**
     * When true the playlist is loaded and expanded through the playlist manager, saved on stop,
     * refreshed on restart and offered a refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or updateAdapter call starts track 0 if nothing else
     * is playing; every path that acts on it clears it.
     */
    private boolean autoPlayPending;

    /**
     * Protected so the nested CacheSyncTask can redraw rows through its owner reference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts the animation and clears it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the refresh action was removed from the menu or the menu has not been built,
     * so the animation helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The pair below carries a "set as sound" request across the permission dialogs and the system
     * settings screen; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick taps on shuffle or repeat replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored with the instance state.
     */
    String statusText;
    /**
     * Defaults used until applyToolbarTheme runs; accentColor marks active controls and tintColor
     * inactive indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * The accent is the requested colour, or the text colour of the toolbar theme when
     * 0xffffffff is passed. The tint is its secondary text colour, else the accent. The shuffle and
     * repeat indicators use the tint when off and the accent when on.
     */
    private void applyToolbarTheme(int requestedColor)
    {
        if ((requestedColor != 0xffffffff))
        {
            accentColor = requestedColor;
        }
        else
        {
            int tt;
            // When no toolbar theme attribute resolves, the accent keeps its previous value.
            tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ((tt != 0))
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tt));
            }
        }
        // The tint starts equal to the accent so it has a value when the theme lookup below finds
        // nothing.
        tintColor = accentColor;

        // The theme is looked up again whatever branch ran above, so the tint comes from the
        // theme's secondary colour even when an explicit accent was passed.
        int tt;
        tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ((tt != 0))
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tt), accentColor);
        }

        // Every lookup is null-checked because these controls come from the inflated stub and a
        // layout can omit any of them.
        ImageView i;
        TextView t;
        i = (ImageView)findViewById(R.id.play);
        if ((i != null))
        {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.pause);
        if ((i != null))
        {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(R.id.track_title);
        if ((t != null))
        {
            t.setTextColor(accentColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if ((t != null))
        {
            t.setTextColor(accentColor);
        }
        i = (ImageView)findViewById(R.id.prev);
        if ((i != null))
        {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.next);
        if ((i != null))
        {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the tint; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the accent when their mode is on.
        i = (ImageView)findViewById(R.id.indicator_shuffle);
        if ((i != null))
        {
            i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.indicator_repeat);
        if ((i != null))
        {
            i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(R.id.time_total);
        if ((t != null))
        {
            t.setTextColor(accentColor);
        }
    }

    /**
     * Connection for the player service bound in onStart or playTrack; its connect callback also
     * reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds the service in a reference whose get() can return null, which is
            // why every step below checks audioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            // Controls are refreshed first so the seek bar, times and buttons match the service
            // before playlist reconciliation.
            updateControls();

            // A service paused on this playlist restarts the time blinker so the paused state is
            // visible after returning to the screen.
            if (((audioService != null) && isPlayingPlaylist()))
            {
                if ((audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if ((blinker != null))
                    {
                        blinker.start();
                    }
                }
            }

            // Playlist reconciliation: a service already holding this same playlist keeps its
            // object, which this screen adopts; a service holding nothing receives this playlist;
            // a service playing a different non-empty playlist is left alone.
            if (((playlist != null) && (audioService != null)))
            {
                Playlist currentPlaylist;
                currentPlaylist = audioService.getPlaylist();
                if (((currentPlaylist != null) && (currentPlaylist.size() != 0)))
                {
                    // Adopting the service's object means both sides share one current index and
                    // shuffle order.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;

                        // Each hand-over resets the retry counter and turns automatic resume off.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter;
                        // The adapter can still be missing when the playlist arrives before
                        // updateAdapter has run.
                        adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launch intent is played once and then cleared, so a later
                // reconnect does not replay it; for example AutoPlayTrack 3 calls playTrack(3) and
                // sets autoPlayTrack back to -1.
                if ((autoPlayTrack >= 0))
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if ((autoPlayPending))
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are redrawn from the stored preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService is kept and is dropped in onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service; once connected, the service is switched to the
     * shared cache file and then asked to merge and delete this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            cacheBound = true;

            // Order matters: the shared file must be active before the per-screen file is merged
            // into it.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39274_cache.dat");
        }

        // Dropping cacheRequest with the binding keeps nothing tied to a disconnected cache.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * serviceBindRequested keeps onStart from calling bindService again while a bind is pending;
     * both flags are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Feature switches for long-press entries: onCreateItemContextMenu adds an entry only when its
     * switch is set, and onContextItemSelected checks it again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Controls the toolbar share action; when false onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;

    private MetadataLoader cacheRequest;
    private AudioService audioService;
    private Playlist playlist;

    /**
     * Each tick of the blinker runs this runnable, flipping the elapsed-time label; started when
     * playback is paused and stopped by startCurrentTimeBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if ((currentTimeView != null))
            {
                // Toggle the current time between visible and invisible
                if ((blinkVisible))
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
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means "not registered".
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Visibility applied on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receivers registered through this only receive broadcasts sent through the same
     * LocalBroadcastManager inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the launch intent; -1 means none. It is consumed by the service
     * connection or updateAdapter, whichever can play first.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service once a second while it is playing and mirrors the position on the seek bar
     * and elapsed-time label; once playback is not playing it stops rescheduling, and
     * updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int pos;

            // Both early returns also end the polling chain, which is how nulling seekBar in
            // onStop stops it.
            if (audioService == null)
            {
                return;
            }

            if ((seekBar == null))
            {
                return;
            }

            // The service reports -1 when it has no position; that case shows "0:00".
            pos = audioService.getPosition();
            if ((pos != -1))
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            // Reposting on the seek bar ties the delay to that view's message queue.
            if ((audioService.isPlaying()))
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then either builds
     * the playlist at once or leaves it to the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39274_activity_title);

        // The control bar is a ViewStub inflated here; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ((stub != null))
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if ((stub.inflate() == null))
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached and wired to this activity's onClick; every lookup is null-checked so
        // a layout may omit any control.
        if ((playButton == null))
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ((playButton != null))
        {
            playButton.setOnClickListener(this);
        }
        if ((pauseButton == null))
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ((pauseButton != null))
        {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat are also handled by onClick, which tells them apart
        // by view id.
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if ((button != null))
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if ((button != null))
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ((button != null))
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if ((button != null))
        {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it. Fixed size
        // tells it that item changes do not resize the view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a lookup was in progress at recreation; it forces a fresh playlist load below.
        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote under the same keys; any key that was absent
        // reads back as null, false or 0.
        if ((savedInstanceState != null))
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means the progress dialog was showing; onPrepareDialog
            // restarts the lookup for it.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ((pendingItem != null))
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text before any service is bound keeps the last status visible.
            statusText = savedInstanceState.getString("StatusText");
            if ((statusText != null))
            {
                setTrackTitle(statusText);
            }

            // The refresh flags and expandability are restored so the menu and animation match the
            // state before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay request is read only on first creation, so rotation does not replay the
        // track.
        Intent launchIntent = getIntent();
        if ((launchIntent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every creation; playback starts later only from autoPlayTrack or an explicit
        // tap.
        autoPlayPending = false;

        // When the playlist manager is idle, the path depends on whether the resource arrays need
        // expanding.
        if (!Audio39274_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39274_track_types, R.array.Audio39274_track_files);
            if ((playlistExpandable))
            {
                needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, so a saved playlist younger than a
                // day is reused.
                maxAge = 86400000;  // one-day
                // With the track info dialog open or a lookup pending, the age limit passed to the
                // manager becomes 0 instead of one day.
                if ((showingTrackInfo) || (gettingTrackInfo)) { maxAge = 0; }
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // A fixed playlist is built at once from four parallel resource arrays, with
                // shuffle and repeat from preferences; the path and owner class identify it to the
                // service.
                Playlist.PlaylistBuilder pb;
                pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Audio39274/playlist_341749_214224_39274";
                pb = pb.addTracks(this, R.array.Audio39274_track_files, R.array.Audio39274_track_titles, R.array.Audio39274_track_descriptions, R.array.Audio39274_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                // Attaches the list and runs any autoplay the service can already handle.
                updateAdapter();
            }
        }
        else
        {
            // The manager is busy; on first creation the expandable flag is worked out here, while
            // a recreated screen keeps its saved flag. The playlist arrives later as a broadcast.
            if ((savedInstanceState == null))
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39274_track_types, R.array.Audio39274_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner, or defers it until the menu
            // exists.
            if ((Audio39274_PlaylistManager.isExpanding(this)))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the content ad area; refreshAds reloads it the same way.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager;
        Display display;
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if ((display != null))
        {
            displayRotation = display.getRotation();
        }

        // 0xffffffff means "use the toolbar theme" for both accent and tint.
        applyToolbarTheme(0xffffffff);
    }

    /**
     * Binds the player service once, registers the three local receivers if they are not
     * registered, and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        final IntentFilter playerFilter;
        final IntentFilter setRingtoneFilter;
        final IntentFilter playlistFilter;
        Intent serviceIntent;

        super.onStart();

        // The player type is re-read on every start so a preference change takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags must be false; a bind already pending or completed is not repeated.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 0 are extras for the service.
            serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error, each
        // handled by AudioServiceReceiver.
        if ((audioServiceReceiver == null))
        {
            playerFilter = new IntentFilter();
            playerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ((audioServiceReceiver != null))
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        // Results of SetRingtoneService arrive as RINGTONE_SET or ERROR broadcasts.
        if ((setRingtoneReceiver == null))
        {
            setRingtoneFilter = new IntentFilter();
            setRingtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ((setRingtoneReceiver != null))
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
        // PlaylistManagerReceiver.
        if ((playlistManagerReceiver == null))
        {
            playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ((playlistManagerReceiver != null))
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs before the service connects, so it usually shows the "no track" state first; the
        // connect callback refreshes it again.
        updateControls();
    }

    /**
     * For expandable playlists, re-checks the manager on return to the screen: an EXPANDED status
     * triggers a new expansion, SAVED triggers a reload with a one-day age limit, any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        PlaylistStatus status;
        if ((playlistExpandable))
        {
            AdManager.refresh();

            status = Audio39274_PlaylistManager.getStatus(this);
            if ((status == PlaylistStatus.EXPANDED))
            {
                expandPlaylist();
            }
            else
            {
                if ((status == PlaylistStatus.SAVED))
                {
                    loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
                }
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the list position and playback state on every pause, so a later updateAdapter can
     * restore the scroll position.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache sync, unbinds, unregisters receivers
     * and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the playlist file do not overlap.
        if ((playlistExpandable) && (!Audio39274_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if ((cacheSyncTask != null))
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if ((serviceBound))
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Nulling each receiver after unregistering is what makes onStart register a fresh one.
        if ((audioServiceReceiver != null))
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ((setRingtoneReceiver != null))
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ((playlistManagerReceiver != null))
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views ends the progress polling and makes updateControls and
        // setTrackTitle look them up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any deferred start.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup and stops the blinker before the activity goes away; audioService
     * is dropped so late callbacks find no service.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and refresh state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a lookup is pending, so its absence on restore means no lookup.
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is open; otherwise the
        // key is omitted and restore reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View sv;
                sv = trackInfoView.findViewById(R.id.scrollview);
                if ((sv != null))
                {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a fresh expansion of the resource arrays by the playlist manager, which saves the
     * result to the playlist JSON file and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent;

        // The application context is used so the started service is not tied to this activity
        // instance.
        intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39274_PlaylistManager.class);

        // A shell playlist with no tracks but the same path, load mode, modes and owner is
        // published through the manager's static holder; the manager fills it from the array ids
        // below.
        Playlist.PlaylistBuilder pb;
        pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Audio39274/playlist_341749_214224_39274";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        Audio39274_PlaylistManager.setCurrentPlaylist(pb.build());

        // Files, titles, descriptions and types are four parallel arrays passed by resource id.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39274_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39274_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39274_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39274_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39274_playlist.json");
        // Asks the manager to write the expanded list to disk itself, which is why the EXPANDED
        // handler does not save again.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress until the EXPANDED or ERROR broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll position, and then runs at
     * most one pending autoplay once both playlist and service exist.
     */
    private void updateAdapter()
    {
        SharedPreferences prefs;
        int firstVisibleItem;

        if ((recyclerView == null))
        {
            return;
        }

        // The first call creates the adapter, passing this activity as context, long-press
        // listener and click listener; later calls only swap the playlist.
        if ((recyclerView.getAdapter() == null))
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39274));
        }
        else
        {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ((adapter != null))
            {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaybackState, so the list reopens at the first fully
        // visible row from the last pause.
        prefs = getPreferences(MODE_PRIVATE);
        if ((prefs != null))
        {
            firstVisibleItem = prefs.getInt("listIndex", 0);
            if ((layoutManager != null))
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Autoplay needs both a playlist and a connected service; otherwise the request stays
        // pending for the service connection callback.
        if ((playlist == null) || (audioService == null))
        {
            return;
        }

        // The requested track plays only when the service is stopped, or paused on another
        // playlist, so current playback is never interrupted.
        if ((autoPlayTrack >= 0))
        {
            boolean isCurrentPlaylist;

            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (((audioService.isStopped()) || (audioService.isPaused() && !isCurrentPlaylist)))
            {
                playTrack(autoPlayTrack);
            }

            // Cleared whether or not it played, so a refused request is not retried.
            autoPlayTrack = -1;
        }
        else
        {
            // Without a pending request the method ends here and autoPlayPending stays false.
            if (!autoPlayPending)
            {
                return;
            }

            boolean isCurrentPlaylist;

            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (((audioService.isStopped()) || (audioService.isPaused() && !isCurrentPlaylist)))
            {
                playTrack(0);
            }
        }

        // Reached after either branch, so a pending play of track 0 is consumed even when it was
        // not started.
        autoPlayPending = false;
    }

    /**
     * List row taps play that track and record an analytics event.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
        // ignored.
        if ((index < 0))
        {
            return;
        }

        playTrack(index);

        Analytics.trackEvent("Audio", "Play", "Audio39274");
    }

    /**
     * Makes the given row current, hands this playlist to the service and sends it a play command
     * for that index, binding first if needed.
     */
    private void playTrack(int trackIndex)
    {
        Intent intent;
        PlaylistAdapter adapter;
        AudioItem item;

        // The local index changes first, even when the method returns early below.
        if ((playlist != null))
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so a missing adapter or an out-of-range index stops the
        // play.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = ((adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null);
        if ((item == null) || (audioService == null))
        {
            return;
        }

        // The service takes this playlist each time, with retries reset and automatic resume off.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // The play action and class come from the service instance, so the intent targets whatever
        // service is bound.
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // A null title view makes updateControls refresh the title from the service's now-playing
        // text.
        trackTitleView = null;

        // When unbound, the same play intent is used to bind; the connection callback then
        // refreshes the controls.
        if (!serviceBound)
        {
            serviceBindRequested = true;

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateControls();
        }
    }

    /**
     * Fixed shared-preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * getPreferences, which keeps the list position per activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, stores it and
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        // Each target is optional; a missing service or playlist just skips its update.
        if ((audioService != null))
        {
            audioService.setRepeatMode(mode);
        }

        if ((playlist != null))
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // commit writes synchronously, so the mode is stored before any later getRepeatMode.
        prefs = getPrefs();
        if ((prefs != null))
        {
            edit = prefs.edit();
            if ((edit != null))
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // A null or empty message shows no toast, which is how the menu path stays silent.
        if ((message != null && (message.length() > 0)))
        {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, reshuffling when turning shuffle
     * on, then redraws the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        Playlist servicePlaylist;

        // Choosing SHUFFLE reshuffles the local list each time, even if it was already shuffled.
        if ((playlist != null))
        {
            playlist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE))
            {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a different object or a different playlist; its mode is
        // set either way.
        servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if ((servicePlaylist != null))
        {
            servicePlaylist.shuffleMode = mode;
            // Reshuffle the service's list unless it already shares this list's tracks
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !(servicePlaylist.hasSameOrder(playlist)) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        // The indicator and the stored value follow the requested mode even when neither playlist
        // exists.
        updateShuffleIndicator(mode);

        prefs = getPrefs();
        if ((prefs != null))
        {
            edit = prefs.edit();
            if ((edit != null))
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null && (message.length() > 0)))
        {
            showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode with OFF as default; the later fallbacks apply when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;

        prefs = getPrefs();
        if ((prefs != null))
        {
            // Enum.valueOf never returns null and throws IllegalArgumentException for a stored
            // name that is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order: local playlist, then service, then OFF.
        if ((mode == null))
        {
            if ((playlist != null))
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if ((audioService != null))
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE, with
     * SEQUENTIAL as default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode = null;

        prefs = getPrefs();
        if ((prefs != null))
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ((mode == null))
        {
            if ((playlist != null))
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if ((audioService != null))
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the list position and, when a playlist exists, its playback state and current index
     * in this activity's preferences.
     */
    private void savePlaybackState()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        int firstVisibleItem;

        if ((layoutManager == null))
        {
            return;
        }

        // Only a fully visible row counts; with none fully visible the method gets -1, which
        // becomes row 0.
        firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1)
        {
            firstVisibleItem = 0;
        }

        prefs = getPreferences(MODE_PRIVATE);
        if ((prefs != null))
        {
            edit = prefs.edit();
            if ((edit != null))
            {
                edit.putInt("listIndex", firstVisibleItem);
                // The playback state is stored by enum name and the current track by index.
                if ((playlist != null))
                {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    /**
     * Inflates the menu and keeps or removes the share and refresh actions depending on their
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        MenuItem item;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with its icon; otherwise it is removed.
        if ((shareMenuEnabled))
        {
            item = menu.findItem(R.id.share);
            if ((item != null))
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ((item != null))
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered for the animation helpers, and a start deferred by
        // startRefreshAnimation runs now.
        if ((needRefreshAction))
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ((startProgressWhenReady))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's menu step runs last and its result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        Playlist.RepeatMode mode;

        item = menu.findItem(R.id.shuffle_mode);
        if ((item != null))
        {
            subMenu = item.getSubMenu();
            if ((subMenu != null))
            {
                MenuItem subItem;
                // SEQUENTIAL checks the "off" entry and any other shuffle mode checks "on".
                subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ((subItem != null))
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if ((item != null))
        {
            subMenu = item.getSubMenu();
            if ((subMenu != null))
            {
                MenuItem subItem;
                int subItemId;

                // Starts at "off" so OFF and any unlisted repeat mode both check it.
                subItemId = R.id.repeat_mode_off;

                mode = getRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subItem = subMenu.findItem(subItemId);
                if ((subItem != null))
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow actions; anything not marked handled goes on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // Share text prefers the service's now-playing text, then the local current item, then
            // a name from ListNames.
            case R.id.share:
            {
                Intent share;

                String text = "";

                // With the service holding a track, its now-playing text is used unless empty or
                // equal to the "no track" string.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle;
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // Remote items have their URI appended, separated by a space when text is
                    // already present.
                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null))
                    {
                        if (ai.isRemote())
                        {
                            if ((text.length() > 0)) text += " ";
                            text += ai.uri;
                        }
                    }
                }
                else
                {
                    // With no track in the service, the local current item builds the text,
                    // provided an index is set.
                    if (playlist != null && (playlist.getCurrentIndex() != -1))
                    {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                }

                // Last resort: the listening-to text built from ListNames.
                if ((text.length() == 0))
                {
                    text = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                }

                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                result = true;

                break;
            }

            // This entry only shows a "no current track" toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;

                break;
            }

            // Stop goes to the service as a started-service command, not a direct call.
            case R.id.stop:
            {
                if ((audioService != null))
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;

                break;
            }

            // Manual refresh: the list position is saved first, then a fresh expansion starts.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                // Two events are logged, one labelled with this screen and one without a label.
                Analytics.trackEvent("Audio", "Refresh", "Audio39274");
                Analytics.trackEvent("Audio", "Refresh", null);

                result = true;

                break;
            }

            // The shuffle entries leave result false, so the item is passed on to the base class
            // as well.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat entries change the mode and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
            {
                if ((playlist != null))
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if ((playlist != null))
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if ((playlist != null))
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            default:
                break;
        }

        // Unhandled items, and those left false above, go to the base class.
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Receives the return from the system write-settings screen and continues a pending "set as
     * sound" request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
            {
                if ((canWriteSettings()))
                {
                    // With the setting now allowed and a request pending, the flow moves on to the
                    // storage permission step.
                    if ((pendingRequestCode != -1 && (pendingTrackIndex != -1)))
                    {
                        startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Without the setting the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service is connected, a local playlist exists and the service's playlist
     * is the same playlist; controls and broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Builds the long-press menu for one row; each entry's group id names the action and its item
     * id carries the track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Without a playlist or with an invalid index no entries are added.
        if ((playlist == null))
        {
            return;
        }

        if (!playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem ai;
        ai = (AudioItem)playlist.getItem(index);
        if ((ai != null))
        {
            menu.setHeaderTitle(ai.title);

            // group 6: track info
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone-capable device.
        if ((ringtoneEnabled) && (isPhoneCapable()))
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if ((notificationSoundEnabled))
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if ((alarmSoundEnabled))
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        // For example long-pressing row 7 with sharing on adds an entry with group 4 and item id
        // 7.
        if ((shareEnabled))
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a long-press entry by group id, using the item id as the playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index;

        // Item id -1 cannot be a track index, so such items go to the base class.
        index = item.getItemId();
        if ((index == -1))
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Groups 1 to 3 check the write-settings permission first; without it the request goes
            // through the settings screen and resumes in onActivityResult.
            case 1: // set as ringtone
            {
                if ((!ringtoneEnabled))
                {
                    break;
                }
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE_PERMISSION, index);
                    break;
                }

                startSaveWithPermission(REQUEST_SAVE_RINGTONE_PERMISSION, index);
                break;
            }

            case 2: // set as notification sound
            {
                if ((!notificationSoundEnabled))
                {
                    break;
                }

                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION_SOUND_PERMISSION, index);
                    break;
                }

                startSaveWithPermission(REQUEST_SAVE_NOTIFICATION_SOUND_PERMISSION, index);
                break;
            }

            case 3: // set as alarm sound
            {
                if ((!alarmSoundEnabled))
                {
                    break;
                }

                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(REQUEST_SAVE_ALARM_SOUND_PERMISSION, index);
                    break;
                }

                startSaveWithPermission(REQUEST_SAVE_ALARM_SOUND_PERMISSION, index);
                break;
            }

            // Opens the progress dialog; onPrepareDialog then starts the lookup for pendingItem.
            case 6: // track info
            {
                if ((playlist != null))
                {
                    AudioItem ai;

                    ai = (AudioItem)playlist.getItem(index);
                    if ((ai != null))
                    {
                        ai.type.isLiveStream();
                        pendingItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Shares the long-pressed row's text, not the playing track's; failures show a toast
            // instead.
            case 4: // share
            {
                if ((shareEnabled))
                {
                    Intent share;
                    share = null;

                    String text;

                    if ((playlist != null))
                    {
                        AudioItem ai;
                        ai = (AudioItem)playlist.getItem(index);
                        if ((ai != null))
                        {
                            text = buildShareText(ai);
                            if ((text.length() == 0))
                            {
                                text = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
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

                    if ((share != null))
                    {
                        startActivity(share);
                    }
                }
                break;
            }

            // Download and play: downloadable, non-live items only. The cache service receives a
            // pending intent that later plays the track and can reload the playlist.
            case 11: // download and play
            {
                if ((playlist == null))
                {
                    break;
                }

                AudioItem ai;
                ai = (AudioItem)playlist.getItem(index);
                if (ai == null)
                {
                    break;
                }

                if (!ai.isDownloadable())
                {
                    break;
                }

                if (ai.type.isLiveStream())
                {
                    break;
                }

                int notificationId;

                // A fresh id is used as the request code, so each download keeps its own pending
                // intent and extras instead of reusing a matching one.
                notificationId = IdGenerator.next();

                Playlist list;
                String trackTitle;

                list = playlist;
                trackTitle = ai.title;

                Intent intent;
                // The play intent names the playlist by id and manager prefix so it can be matched
                // later without this screen.
                intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                if ((list != null))
                {
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", list.id);
                }

                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39274_PlaylistManager.getActionPrefix());

                if ((trackTitle != null) && (!trackTitle.isEmpty()))
                {
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", trackTitle);
                }

                // The playlist load is wrapped in its own pending intent, also with a unique
                // request code, and rides along as an extra.
                Intent loadIntent;
                loadIntent = Audio39274_PlaylistManager.createLoadIntent(this, "Audio39274_playlist.json");

                PendingIntent pending;
                pending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", pending);

                PendingIntent notificationIntent;
                notificationIntent = PendingIntent.getService(this, notificationId, intent, 0);
                if ((notificationIntent == null))
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service takes the call directly; otherwise the same request is
                // sent as a DOWNLOAD command.
                if ((audioCacheService != null))
                {
                    audioCacheService.startDownload(ai.uri, false, true, notificationIntent);
                }
                else
                {
                    intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", notificationIntent);
                    startService(intent);
                }

                Analytics.trackEvent("Audio", "Play", "Audio39274");

                break;
            }

            // Download only: same eligibility checks as download-and-play, with autoplay off.
            case 12: // download
            {
                if ((playlist == null))
                {
                    break;
                }
                AudioItem ai;
                ai = (AudioItem)playlist.getItem(index);
                if ((ai == null))
                {
                    break;
                }
                if ((!ai.isDownloadable()))
                {
                    break;
                }

                if (ai.type.isLiveStream())
                {
                    break;
                }

                if ((audioCacheService != null))
                {
                    audioCacheService.download(ai.uri);
                }
                else
                {
                    Intent intent;

                    intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);

                    startService(intent);
                }

                break;
            }

            // Cancelling needs the bound cache service; with no binding nothing happens.
            case 13: // cancel download
            {
                if ((playlist == null) || (audioCacheService == null))
                {
                    break;
                }
                AudioItem ai;
                ai = (AudioItem)playlist.getItem(index);
                if ((ai == null))
                {
                    break;
                }

                audioCacheService.cancelDownload(ai.uri);
                break;
            }

            // Deletes the cached copy, directly or through a DELETE command when the cache service
            // is not bound.
            case 19: // delete download
            {
                if ((playlist != null))
                {
                    AudioItem ai;
                    ai = (AudioItem)playlist.getItem(index);
                    if ((ai != null))
                    {
                        if ((audioCacheService != null))
                        {
                            audioCacheService.deleteCachedFile(ai.uri);
                        }
                        else
                        {
                            Intent intent;

                            intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14: // play
            {
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio39274");
                break;
            }

            case 15: // play track
            {
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio39274");
                break;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: // pause
            {
                boolean isCurrentTrackSelected;

                isCurrentTrackSelected = (((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index)));
                if (isCurrentTrackSelected)
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: // stop
            {
                boolean isCurrentTrackSelected;

                isCurrentTrackSelected = (((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index)));
                if (isCurrentTrackSelected)
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Resets listening progress: the current track is also rewound, while other tracks are
            // reset only when the cache service is bound.
            case 18: // reset progress
            {
                if ((audioService == null) || (playlist == null))
                {
                    break;
                }

                boolean progressReset = false;
                boolean isCurrentTrackSelected;

                isCurrentTrackSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)));
                if (isCurrentTrackSelected)
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if ((audioCacheService != null))
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    progressReset = true;
                }
                else
                {
                    if ((audioCacheService != null))
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        progressReset = true;
                    }
                }

                // Rows are redrawn only when some progress was actually reset.
                if ((progressReset))
                {
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if ((adapter != null))
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Unknown groups go to the base class; every handled group returns true even when it
            // stopped early.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Applies a pending sound request when external storage writing is granted; otherwise asks for
     * it, showing an explanation first when the platform suggests one.
     */
    private void startSaveWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // With permission already granted the sound is set at once and the pending request is
        // cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case REQUEST_SAVE_RINGTONE_PERMISSION:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SAVE_NOTIFICATION_SOUND_PERMISSION:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SAVE_ALARM_SOUND_PERMISSION:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;

            return;
        }
        // The rationale dialog's OK requests the permission with pendingRequestCode; the result
        // arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public final void onClick(DialogInterface dialog, int which)
                                                {
                                                    switch (which)
                                                    {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                    {
                                                        // Request permission
                                                        ActivityCompat.requestPermissions(Audio39274.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                        break;
                                                    }

                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                        default:
                                                    {
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                        break;
                                                    }

                                                    }
                                                }

                                            },
                                            new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public final void onCancel(DialogInterface dialog)
                                                {
                                                    pendingRequestCode = -1;
                                                    pendingTrackIndex = -1;
                                                }
                                            }
            );

            return;
        }
        else
        {
            // No explanation needed, request the permission.
            ActivityCompat.requestPermissions(this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    requestCode);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; back or
     * outside touch calls the cancel listener.
     */
    private void showPermissionDialog(String info, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(info)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Finishes a storage permission request: the matching sound type is set for the pending track
     * when granted. An empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SAVE_RINGTONE_PERMISSION:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SAVE_NOTIFICATION_SOUND_PERMISSION:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SAVE_ALARM_SOUND_PERMISSION:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes go to the base class.
            default:
            {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and explains why system-settings access is needed; OK opens the system
     * screen for this app.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which)
                                            {
                                                Intent intent;

                                                switch (which)
                                                {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                    {
                                                        // The package URI opens the write-settings page for
                                                        // this app; the outcome returns to onActivityResult
                                                        // under REQUEST_WRITE_SETTINGS_PERMISSION.
                                                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);

                                                        break;
                                                    }

                                                    // Negative and any other button drop the request, as
                                                    // does cancelling the dialog.
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                    default:
                                                    {
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;

                                                        break;
                                                    }

                                                }
                                            }
                                        },
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public final void onCancel(DialogInterface dialog)
                                            {
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                            }
                                        }
        );
    }

    /**
     * Reports whether the app may change system settings; before API 23 no runtime check exists,
     * so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return (canWrite);
    }

    /**
     * Fills the dialog fields from a finished lookup and shows the track info dialog; the UI work
     * is posted to the main thread so a background callback can call this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared at once so a cancel arriving before the posted runnable finds no task.
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With no stream info only the track title is shown and the stream section
                    // stays empty.
                    if ((info == null) || (info == ShoutcastInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator;

                        separator = System.getProperty("line.separator");
                        // A known song title is added under the track title after two line breaks,
                        // for example track "Morning" and song "Live" give "Morning", a blank
                        // line, then "Live".
                        if ((info.getSongTitle().length() > 0))
                        {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stream section has five lines: online or offline (non-zero status
                        // means online), current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared because stream info does not provide
                    // them, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog fills the dialog from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the URL matches the last failing one.
                    if ((isNewTrackInfo(item.uri)))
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
     * True for a non-null URL that differs from the last URL recorded by onError; for example,
     * once a stream's URL has failed, asking again for the same URL returns false.
     */
    private boolean isNewTrackInfo(String newValue)
    {
        return ((newValue != null) && !newValue.equals(lastTrackInfoHtml));
    }

    /**
     * Creates the two managed dialogs: the track info dialog and the indeterminate "getting track
     * info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The inflated layout is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                  .setTitle(R.string.track_info_dialog_title)
                                  .setView(trackInfoView)
                                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                  {
                                      // Both OK and cancel clear showingTrackInfo, so a closed
                                      // dialog is not restored after recreation.
                                      @Override
                                      public final void onClick(DialogInterface dialog, int whichButton)
                                      {
                                          showingTrackInfo = false;
                                      }

                                  })
                                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          showingTrackInfo = false;
                                      }
                                  })
                                  .create();

                break;
            }

            // Cancelling the progress dialog stops the lookup, but only while a task exists.
            case DIALOG_GETTING_TRACK_INFO:
            {
                dialog = new ProgressDialog(this);

                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // Removing rather than dismissing makes the next showDialog create a
                            // new dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            // Other ids are left to the base class.
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the track info dialog from the saved fields, or starts the lookup when the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        // The track info dialog is filled only while showingTrackInfo is true and the layout
        // exists.
        if (id == DIALOG_TRACK_INFO)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the "track has no title" text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description follow one pattern: heading, divider
                // and text are shown together when the string is non-empty and hidden together
                // otherwise.
                View heading;
                View line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ((scrollView != null))
                        {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description branch returns after posting the scroll restore; nothing
                        // else follows it in this branch.
                        return;
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            return;
        }
        else
        {
            // The progress dialog starts the lookup for pendingItem, choosing stream, asset or
            // file lookup by item type.
            if (id == DIALOG_GETTING_TRACK_INFO)
            {
                AudioItem ai;

                ai = pendingItem;
                if (ai != null)
                {
                    TrackInfoTask.Listener listener;

                    listener = null;

                    // Live streams are queried over the network only when their URL has not failed
                    // before; otherwise the dialog shows title and description with empty stream
                    // info.
                    if (ai.type.isLiveStream())
                    {
                        if ((isNewTrackInfo(ai.uri)))
                        {
                            pendingItem = ai;

                            listener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(ShoutcastInfo info)
                                {
                                    final AudioItem audioItem = ai;
                                    boolean status = false;

                                    if ((info != ShoutcastInfo.empty()))
                                    {
                                        status = true;
                                    }

                                    if ((audioItem == null) || (audioItem.type.isLiveStream() && info == ShoutcastInfo.empty()))
                                    {
                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    metadataTask = null;
                                                    pendingItem = null;
                                                }
                                            });
                                        }

                                        status = false;
                                    }

                                    if ((status))
                                    {
                                        showTrackInfo(audioItem, info);
                                    }
                                }
                            };

                            // The download listener reports to showTrackInfo on success and
                            // records the URL on certain errors.
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadListener(this, ai));
                            metadataTask = streamTask;
                            streamTask.execute(ai.uri);
                        }
                        else
                        {
                            showTrackInfo(ai, ShoutcastInfo.empty());
                        }

                        // Live streams stop here; the remaining code handles stored files and
                        // assets.
                        return;
                    }

                    pendingItem = ai;

                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(ShoutcastInfo info)
                        {
                            final AudioItem audioItem = ai;
                            boolean status = false;

                            if (audioItem != null)
                            {
                                status = true;
                            }
                            if ((audioItem == null) || (audioItem.type.isLiveStream() && info == ShoutcastInfo.empty()))
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            metadataTask = null;
                                            pendingItem = null;
                                        }
                                    });
                                }
                                status = false;
                            }
                            if ((status))
                            {
                                showTrackInfo(audioItem, info);
                            }
                        }
                    };

                    // Assets are opened through the asset manager, prefixed with the playlist
                    // folder when it is non-empty, for example folder "audio" and file "a.mp3"
                    // give "audio/a.mp3".
                    if (ai.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoMetadataListener(this, ai));
                        metadataTask = assetTask;

                        try
                        {
                            String filename = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, and the catch below shows the title and description only.
                            assetTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException ex)
                        {
                            // On failure the task and pending item are cleared and a fallback
                            // runnable shows title and description only.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallback(this, ai));
                            }
                        }
                    }
                    else
                    {
                        // Other items are read from their URI by a file lookup with the same
                        // metadata listener.
                        FileInfoTask fileTask = new FileInfoTask(new TrackInfoMetadataListener(this, ai));
                        metadataTask = fileTask;
                        fileTask.execute(ai.uri);
                    }

                    return;
                }
                else
                {
                    // With no pending item the progress dialog is removed and an error toast
                    // shown, both posted to the main thread.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                Toast.makeText(Audio39274.this, R.string.error_get_track_info, Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; with no telephony service the
     * device is treated as phone-capable.
     */
    private boolean isPhoneCapable()
    {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (result);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream and
     * phone support for ringtones, showing a toast for the first failure; then asks
     * SetRingtoneService to apply the sound.
     */
    private void setTrackAsSound(int index, int soundType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String soundName = soundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
            return;
        }
        if ((playlist == null))
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem ai;
        // An invalid index gives null without calling getItem.
        ai = (playlist.isValidIndex(index)) ? (AudioItem)playlist.getItem(index) : null;
        if ((ai == null))
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (ai.type.isLiveStream())
        {
            String soundName = soundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone; notification and alarm sounds skip this check.
        if ((!isPhoneCapable()) && (soundType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent;

        setRingtoneIntent = new Intent(this, SetRingtoneService.class);

        // The service receives the item, the playlist folder for locating it and the
        // RingtoneManager sound type.
        setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", ai);
        setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(setRingtoneIntent);
    }

    /**
     * Maps a RingtoneManager type to its localised name for toasts; callers pass only the
     * ringtone, notification and alarm constants.
     */
    private String soundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }

            // Any other value throws IllegalArgumentException.
            default:
            {
                throw(new IllegalArgumentException("Invalid type: " + type));
            }

        }

        return (name);
    }

    /**
     * Builds the share sentence from the title, any artist, album and year in parentheses, and the
     * URI for remote items; without a title the URI alone is used.
     */
    private String buildShareText(AudioItem track)
    {
        String extraInfo = "";

        if ((track != null))
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Present parts are joined by ", " in artist, album, year order, for example title
                // "Psalm 23" with artist "Reader" and album "Psalms" gives "Psalm 23 (Reader,
                // Psalms)".
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    title += " (";
                    if ((hasArtist))
                    {
                        title += artist;

                        if ((hasAlbum)) title += ", " + album;
                        if ((hasYear)) title += ", " + year;
                    }
                    else if ((hasAlbum))
                    {
                        title += album;

                        if ((hasYear)) title += ", " + year;
                    }
                    else if ((hasYear))
                    {
                        title += year;
                    }
                    title += ")";
                }

                // A remote item's URI follows the title after a space.
                extraInfo = title;
                if ((track.isRemote()))
                {
                    if ((extraInfo.length() > 0)) extraInfo += " ";
                    extraInfo += track.uri;
                }
            }
            else
            {
                // With no title, a non-empty URI is the whole extra text.
                String filepath;

                filepath = track.uri;
                if ((filepath != null) && (filepath.length() > 0))
                {
                    extraInfo = track.uri;
                }
            }
        }

        // The result goes through the listening-to format string even when the extra text is
        // empty.
        return (getString(R.string.listening_to, extraInfo));
    }

    /**
     * Handles the control bar: play, pause and stop go to the service; previous and next go to the
     * service or move the local index; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if ((id == R.id.play))
            {
                if ((audioService != null))
                {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio39274");
                }
            }
            else
            {
                // Pause and stop do nothing until the service is connected.
                if ((id == R.id.pause))
                {
                    if ((audioService != null))
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                else
                {
                    if ((id == R.id.stop))
                    {
                        if ((audioService != null))
                        {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    else
                    {
                        // Previous and next are sent to the service only while it plays this
                        // playlist; otherwise they only move the local index and redraw the rows.
                        if ((id == R.id.prev))
                        {
                            if (isPlayingPlaylist())
                            {
                                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            }
                            else
                            {
                                if ((playlist != null))
                                {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter;
                                    adapter = recyclerView.getAdapter();
                                    if ((adapter != null)) adapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                        {
                            if ((id == R.id.next))
                            {
                                if (isPlayingPlaylist())
                                {
                                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                }
                                else
                                {
                                    if ((playlist != null))
                                    {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter;
                                        adapter = recyclerView.getAdapter();
                                        if ((adapter != null)) adapter.notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            else
                            {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast
                                // naming the new state.
                                if ((id == R.id.indicator_shuffle))
                                {
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    }
                                    else
                                    {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else
                                {
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF, with a toast for each step.
                                    if ((id == R.id.indicator_repeat))
                                    {
                                        Playlist.RepeatMode mode = getRepeatMode();

                                        switch (mode)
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
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if ((refreshMenuItem != null))
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item when present and cancels any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if ((refreshMenuItem != null))
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass that reconciles cache records with files and playback; cancelled and dropped
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the seek bar, times, title and buttons in line with the service; with no service or
     * another playlist playing, everything shows the idle "no track" state.
     */
    private void updateControls()
    {
        // Looked up on every call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar == null))
        {
            return;
        }

        // Live controls only while the service plays this playlist.
        if ((audioService != null) && isPlayingPlaylist())
        {
            int dur;
            int pos;

            seekBar.setEnabled(true);

            // With a track loaded the bar's range is the track duration, and position and duration
            // are shown as times.
            if (audioService.hasTrack())
            {
                dur = audioService.getDuration();
                seekBar.setMax(dur);
                // The title is replaced by the service's text when the view was dropped, no status
                // exists or the status is "no track", so an error message set earlier stays
                // visible.
                if (((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows the start of the track.
                pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                dur = audioService.getDuration();
                if (dur != -1)
                {
                    setTotalTime(TimeFormatter.format(dur));
                }
                else
                {
                    setTotalTime("0:00");
                }
                // Restarts the once-a-second polling while playing.
                if ((audioService.isPlaying()))
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call; only user drags seek, and only while this
            // playlist is playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        // The user caused the change in progress, not the program.

                        if ((audioService != null))
                        {
                            if ((isPlayingPlaylist()))
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }

            });

            // Play or pause follows the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Idle state: bar disabled at 0, play button shown, both times "0:00" and title "no
            // track".
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stops blinking so the zeroed time stays visible.
            startCurrentTimeBlink();

            // Rows are redrawn so no row keeps a playing state.
            RecyclerView.Adapter adapter;
            adapter = recyclerView.getAdapter();
            if ((adapter != null))
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than the given
     * age; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long millisecs)
    {
        Intent intent;

        intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.action.LOAD", null, this, Audio39274_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39274_playlist.json");
        // Milliseconds; 0 is the value onCreate passes while track info is open or pending.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);

        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's static holder, then sends the SAVE
     * command with the JSON file name.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.action.SAVE", null, this, Audio39274_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39274_playlist.json");

        // The holder must be set before the command starts, because the manager takes the playlist
        // from there.
        Audio39274_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; pause is chosen only when asked and this playlist is
     * the one playing.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        // For example showPause true while the service plays another playlist becomes false, so
        // play is shown.
        showPause = ((showPause) && isPlayingPlaylist());

        if ((playButton == null))
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ((playButton != null))
        {
            if ((showPause)) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if ((pauseButton == null))
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ((pauseButton != null))
        {
            if ((showPause)) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the shuffle button: SHUFFLE uses the accent colour, every other mode restores the
     * icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton ib;

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ((ib != null))
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The icon is not reset here, only recoloured.
                case SHUFFLE:
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Redraws the repeat button: OFF and unknown modes get the plain icon with the tint, ONE_TRACK
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView iv;

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if ((iv != null))
        {
            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Ignores empty text; otherwise reuses the one Toast, replacing its text and showing it again.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0)
        {
            return;
        }

        if ((toast == null))
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if ((toast != null))
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The time and title setters look up their view on first use and cache it; a missing view
     * makes the call a no-op.
     */
    private void setTotalTime(String timeString)
    {
        if ((totalTimeView == null))
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ((totalTimeView != null))
        {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if ((currentTimeView == null))
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ((currentTimeView != null))
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored before the view check so the text is saved even with no title view.
        statusText = text;
        if ((trackTitleView == null))
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ((trackTitleView != null))
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until the time view has been looked up. The view is made visible after the
     * blinker stops.
     */
    private void startCurrentTimeBlink()
    {
        if (blinker == null || currentTimeView == null)
        {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track the service
     * is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        Playlist service;
        AudioItem ai;
        int trackIndexToProcess;

        // Needs both a service and a playlist; nothing is handed over otherwise.
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }

        // A service with no playlist simply receives the new one below.
        service = audioService.getPlaylist();
        if ((service != null))
        {
            // When the service's playlist does not match the local one, it must be the same
            // playlist by identity; a different playlist is left untouched and the method returns.
            Playlist.sync();
            if (!service.matches(playlist))
            {
                if (!service.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // Carry the service's current track over into the new playlist
                trackIndexToProcess = service.getCurrentIndex();
                // The service's index is kept if it still points at the playing item; otherwise
                // the playing item is searched in the new list by item, then by URI. For example
                // index 5 holding another item while the playing item sits at 7 in the new list
                // gives index 7.
                if ((trackIndexToProcess == -1) || !AudioItem.areSame(service.getItem(trackIndexToProcess), audioService.getCurrentItem()))
                {
                    ai = audioService.getCurrentItem();
                    if (ai != null)
                    {
                        trackIndexToProcess = newPlaylist.indexOf(ai);
                        if (trackIndexToProcess == -1)
                        {
                            trackIndexToProcess = newPlaylist.indexOfUri(ai.uri);
                        }
                    }
                    else
                    {
                        trackIndexToProcess = -1;
                    }
                }

                // A -1 or out-of-range result leaves the new list's index unchanged.
                if ((newPlaylist.isValidIndex(trackIndexToProcess)))
                {
                    newPlaylist.setCurrentIndex(trackIndexToProcess);
                }
            }

            // The new list takes the service's playback state so row states stay right.
            newPlaylist.playbackState = audioService.getState();
        }

        // Every path that reaches here hands the new list to the service and resets retries.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if (("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)))
            {
                String stateName;
                AudioService.PlaybackState state;

                stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; valueOf throws for a name that is not a
                // PlaybackState.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Stopped resets the bar and time, shows play, stops blinking and blanks any
                    // title except "no track".
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        startCurrentTimeBlink();

                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the new title and the pause button with the time at zero.
                    case Preparing:
                    {
                        if ((audioService != null))
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        startCurrentTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }

                    // Playing runs a full refresh, which also restarts position polling.
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);

                        startCurrentTimeBlink();

                        break;
                    }

                    // Paused shows play and starts the blinking time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if ((blinker != null))
                        {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after any state change so each row's state matches.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if ((adapter != null)) adapter.notifyDataSetChanged();
            }
            else
            {
                // Position updates also need the seek bar, which exists only between
                // updateControls and onStop.
                if (("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)))
                {
                    if ((seekBar != null))
                    {
                        int pos = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else
                {
                    if (("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)))
                    {
                        String nowPlayingText;

                        nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                        // An empty text shows "no track"; a real text arriving while the service
                        // is stopped blanks the title unless it already shows "no track".
                        if (nowPlayingText == null || (nowPlayingText.length() == 0))
                        {
                            nowPlayingText = getString(R.string.no_track);

                        }
                        else
                        {
                            if (((audioService != null) &&
                                    (audioService.getState() == AudioService.PlaybackState.Stopped)))
                            {
                                if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                                {
                                    nowPlayingText = "";
                                }
                            }
                        }

                        setTrackTitle(nowPlayingText);
                    }
                    else
                    {
                        // Errors replace the title with the service's message when one is given.
                        if (("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)))
                        {
                            String errorMsg;

                            errorMsg = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                            if ((errorMsg != null))
                            {
                                setTrackTitle(errorMsg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results: adopts loaded or expanded playlists, starts an expansion
     * when nothing could be loaded, and stops the spinner on expansion end or error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            // Loaded: the saved playlist replaces the local one, keeping the user's current
            // shuffle and repeat modes.
            if (("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)))
            {
                Playlist loadedCurrentPlaylist;
                Playlist.ShuffleMode savedShuffleMode;
                Playlist.RepeatMode savedRepeatMode;
                boolean performedSync;

                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the one shown so far, so it should take the new one.
                performedSync = (((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))));
                // Modes are read before the switch so the stored preferences win over modes saved
                // in the file.
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                loadedCurrentPlaylist = Audio39274_PlaylistManager.getCurrentPlaylist();
                if ((loadedCurrentPlaylist != null))
                {
                    playlist = loadedCurrentPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Syncing carries the service's current track into the loaded list before the
                    // adapter shows it.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if ((performedSync))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // A paused service on this playlist restarts the blinking time.
                    if (((audioService != null)) && ((isPlayingPlaylist())))
                    {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            if ((blinker != null))
                            {
                                blinker.start();
                            }
                        }
                    }
                }

                return;
            }

            // Nothing usable was loaded, so the resource arrays are expanded instead.
            if (("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)))
            {
                expandPlaylist();

                return;
            }

            // Expanded: handled like a load but not saved again, because expandPlaylist already
            // asked the manager to save; the spinner stops.
            if (("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)))
            {
                Playlist expandedCurrentPlaylist;
                Playlist.ShuffleMode savedShuffleMode;
                Playlist.RepeatMode savedRepeatMode;
                boolean performedSync;

                performedSync = (((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))));
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                expandedCurrentPlaylist = Audio39274_PlaylistManager.getCurrentPlaylist();
                if ((expandedCurrentPlaylist != null))
                {
                    playlist = expandedCurrentPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ((performedSync))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();

                return;
            }

            // Save results need no UI change.
            if (("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)))
            {
                return;
            }

            // Of the error statuses, only a failed expansion changes the UI, by stopping the
            // spinner.
            if (("com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                String statusValue;
                PlaylistStatus status;

                statusValue = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if ((statusValue != null))
                {
                    // valueOf throws for a status name that is not a PlaylistStatus.
                    status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with files on disk and
     * with playback; rows are redrawn on the UI thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every step reads playlist and services through it.
         */
        Audio39274 owner;

        /**
         * Runs on the UI thread; a cancelled task or null result changes nothing.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            if ((!isCancelled()) && (result != null))
            {
                boolean changed;

                changed = (Boolean)result;
                if ((changed))
                {
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter;

                        adapter = owner.recyclerView.getAdapter();
                        if ((adapter != null))
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Returns a Boolean telling whether any cache record was changed.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed;

            changed = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                boolean saveFileForOffline;
                boolean autoDownloadOnLaunch;

                // When offline saving is off, every cached file is treated as absent and is
                // unflagged.
                saveFileForOffline = CacheSettings.isCacheEnabled();
                autoDownloadOnLaunch = CacheSettings.isAutoDownloadEnabled();
                // With the player service, playback-related states are also corrected; without it
                // only file checks run.
                if ((owner.audioService != null))
                {
                    AudioItem currentItem;
                    boolean isPlaylistPlaying;

                    // The current item is taken from the service only while it plays this
                    // playlist; otherwise AudioItem.empty() is compared.
                    isPlaylistPlaying = (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()));
                    currentItem = (isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int i;
                    int count;

                    count = owner.playlist.size();
                    // The loop checks cancellation on each track, so cancelling in onStop ends it
                    // early.
                    for (i = 0; (i < count && !isCancelled()); i++)
                    {
                        AudioItem ai;
                        String trackUrl;
                        boolean trackDownloaded;
                        boolean trackIsCurrent;

                        ai = owner.playlist.getItem(i);
                        if (ai == null)
                        {
                            continue;
                        }
                        trackUrl = ai.uri;
                        trackIsCurrent = ai.isSameAs(currentItem);

                        // Only URLs the cache service already tracks are checked.
                        if (owner.audioCacheService.isTracked(trackUrl))
                        {
                            CacheItem cacheItem;
                            CacheItem.CacheState state;

                            cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                            // A cached record whose file is missing, or with saving off, loses its
                            // cached flag.
                            if ((cacheItem.cached))
                            {
                                trackDownloaded = (saveFileForOffline && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!trackDownloaded)
                                {
                                    changed = true;
                                    owner.audioCacheService.setFlag(trackUrl, false);
                                }
                            }
                            else
                            {
                                // A DOWNLOADED record that is not flagged becomes cached if its
                                // file exists, otherwise it is reset to NONE.
                                if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED))
                                {
                                    trackDownloaded = (saveFileForOffline && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if ((trackDownloaded))
                                    {
                                        changed = true;
                                        owner.audioCacheService.setFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        changed = true;
                                        owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                            }

                            // The state read before the updates above decides what follows.
                            state = cacheItem.state;
                            // Queued downloadable, non-live tracks start downloading when
                            // auto-download is on.
                            if ((autoDownloadOnLaunch) && (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((ai.isDownloadable()))
                                {
                                    if (!ai.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(ai.uri);
                                    }
                                }
                            }
                            else
                            {
                                // A PLAYING or STREAMING record for a track that is not current in
                                // the playing playlist becomes STOPPED.
                                if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)))
                                {
                                    if (!isPlaylistPlaying || !trackIsCurrent)
                                    {
                                        changed = true;
                                        owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                        }

                        // The current track of the playing playlist gets STREAMING or PLAYING
                        // while playing, or PAUSED while paused.
                        if ((isPlaylistPlaying) && (trackIsCurrent))
                        {
                            if ((owner.audioService.isPlaying()))
                            {
                                changed = true;
                                if ((owner.audioService.isStreaming()))
                                {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                if ((owner.audioService.isPaused()))
                                {
                                    changed = true;
                                    owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }

                    }
                }
                else
                {
                    // Without the player service only the file checks run; any DOWNLOADED record
                    // counts as a change.
                    int count;
                    int i;

                    count = owner.playlist.size();
                    for (i = 0; (i < count && !isCancelled()); i++)
                    {
                        AudioItem ai;
                        String trackUrl;
                        CacheItem cacheItem;
                        boolean trackDownloaded;

                        ai = owner.playlist.getItem(i);
                        if (ai == null)
                        {
                            continue;
                        }
                        trackUrl = ai.uri;

                        if (owner.audioCacheService.isTracked(trackUrl))
                        {
                            cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
                            if ((cacheItem.cached))
                            {
                                trackDownloaded = (saveFileForOffline && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!trackDownloaded)
                                {
                                    changed = true;
                                    owner.audioCacheService.setFlag(trackUrl, false);
                                }
                            }
                            else
                            {
                                if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED))
                                {
                                    trackDownloaded = (saveFileForOffline && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    changed = true;
                                    if ((trackDownloaded))
                                    {
                                        owner.audioCacheService.setFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the untyped AsyncTask result that onPostExecute reads back.
            return (new Boolean(changed));
        }
    }

    /**
     * Codes 1 to 3 tag storage permission requests by sound type; 50 tags the write-settings
     * screen result. They are separate from the dialog ids below.
     */
    private static final int REQUEST_SAVE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SAVE_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_SAVE_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * TrackInfoMetadataListener and TrackInfoFallback use the literals 3 and 2 for these ids, so
     * changing these values means changing those calls too.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Static listener holding the activity explicitly, used for live-stream lookups.
     */
    static final class TrackInfoDownloadListener implements TrackInfoTask.Listener {
        final Audio39274 outer;
        final AudioItem item;

        TrackInfoDownloadListener(Audio39274 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        /**
         * Success goes straight to showTrackInfo, which posts its UI work to the main thread.
         */
        @Override
        public final void onTrackInfo(ShoutcastInfo result) {
            this.outer.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the URL in lastTrackInfoHtml. Other error codes are
            // ignored.
            if(code == -3 || code == -1) {
                this.outer.lastTrackInfoHtml = url;
            }

        }
    }

    /**
     * Static listener for file and asset lookups; swaps the progress dialog for the track info
     * dialog filled from the metadata.
     */
    static final class TrackInfoMetadataListener implements MetadataListener {
        final Audio39274 outer;
        final AudioItem item;

        TrackInfoMetadataListener(Audio39274 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata md) {
            // 3 is DIALOG_GETTING_TRACK_INFO, removed before the track info dialog opens.
            this.outer.removeDialog(3);
            this.outer.metadataTask = null;
            this.outer.trackInfoTitle = this.item.title;
            // Null metadata leaves artist, album and year empty, so those sections are hidden.
            if(md != null) {
                this.outer.trackInfoArtist = md.artist;
                this.outer.trackInfoAlbum = md.album;
                this.outer.trackInfoYear = md.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }

            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;
            this.outer.pendingItem = null;
            // 2 is DIALOG_TRACK_INFO; the stream section stays empty for non-stream items.
            this.outer.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when an asset cannot be opened; opens the track info dialog with title and
     * description only.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio39274 outer;
        final AudioItem item;

        TrackInfoFallback(Audio39274 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        /**
         * Clears the task and pending item first so nothing tries to resume the failed lookup.
         */
        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.metadataTask = null;
            this.outer.pendingItem = null;
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
}
