/*
 * Shows a playlist of audio tracks with playback controls and drives playback through
 * AudioService. The activity binds to that service and sends it start-service intents, and it
 * follows the service's state through local broadcasts. The playlist comes from one of two places.
 * It is built directly from resource arrays, or, when those arrays are expandable,
 * Audio39250_PlaylistManager loads, expands and saves it, and that manager's broadcasts replace
 * `playlist` and sync it into the service. Shuffle and repeat modes are kept in named preferences
 * and applied to both the local playlist and the service's playlist. Row context menus lead to a
 * two-dialog track-info fetch, a chain of permission requests for setting a sound, sharing, and
 * cache actions. The binding and the three receivers set up in onStart are released in onStop.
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
import android.graphics.Color;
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
 * Listens for clicks on the control buttons and also receives the adapter's row-click and
 * context-menu callbacks; refreshPlaylistView passes `this` to the PlaylistAdapter for all three
 * roles.
 */
public class Audio39250 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * this activity and the argument "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean sInitialized = true;

    @Override
    protected final boolean isHelperEnabled()
    {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String [] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio39250_activity_title); }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }
    /**
     * Color.WHITE as the background means no custom colour: the controls keep their current
     * background. Any other value is stored and painted on the view with id music_controls, if
     * that view exists. The toolbar tint is applied in both cases.
     */
    @Override
    protected final void applyColors(final int themebackgroundcolor, final int themeToolbarColor)
    {
        if (themebackgroundcolor != Color.WHITE)
        {
            controlsBackgroundColor = themebackgroundcolor;
            final LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlContainer != null)
                controlContainer.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColor(themeToolbarColor);
    }

    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" across recreation and compared
     * with R.string.no_track to decide whether the title may be overwritten.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds 0 until applyColors receives a non-white background.
     */
    private int controlsBackgroundColor;

    /**
     * Passed to ListNames.getName to build the fallback share text when no title or URI gives any
     * text; starts at -1.
     */
    int currentTrackIndex = -1;

    /**
     * When true, the next refreshPlaylistView or service connection plays track 0. It is reset to
     * false in onCreate and after it is handled.
     */
    private boolean autoPlayPending;

    /**
     * These three flags decide whether the ringtone, notification and alarm entries are added to a
     * row's context menu, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled controls the share entry in a row's context menu. showShareOption decides
     * whether the toolbar share item stays as an always-visible action or is removed.
     */
    private boolean shareEnabled = true;

    private boolean showShareOption = true;

    /**
     * Cancelled and cleared in onStop so a background reconciliation does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Both are set by cacheServiceConnection. While audioCacheService is null, the cache actions
     * send intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader trackInfoHolder;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all three receivers through it
        // and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39250_activity_title);

        // The music_controls stub is replaced by the music_controls layout. NO_ID as the inflated
        // id makes the inflated root keep the id its own layout gives it rather than taking the
        // stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonsVisible toggles
        // their visibility on every state change. The null checks keep a reference found earlier.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // The shuffle and repeat indicators are clickable; onClick toggles shuffle and cycles the
        // repeat mode.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler view because it is used without a null check. The
        // layout manager is kept in a field so savePlaylistPosition and refreshPlaylistView can
        // read and restore the first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Records whether the track-info dialog was open or its fetch was still running when state
        // was saved. The playlist load below then uses a maximum age of 0 instead of 24 hours.
        boolean savedShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            
            // A saved item means a fetch was still in progress, so it counts as showing track
            // info.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                savedShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put straight back on the title view before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // startProgressWhenReady is true when a refresh spinner was requested before the
            // options menu existed. onCreateOptionsMenu starts the spinner once the menu item
            // exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent launchIntent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not repeat
        // the auto-play request. A missing "AutoPlayTrack" extra gives -1, which means no
        // auto-play.
        if (launchIntent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent here; its
        // broadcast will deliver the playlist. On first creation expandability is still computed
        // so the refresh action can be offered.
        final boolean savedPlaylistExists = Audio39250_PlaylistManager.isLoadingOrExpanding(this);
        if (savedPlaylistExists)
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39250_track_types, R.array.Audio39250_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio39250_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // When nothing is in progress, an expandable playlist is requested from the manager.
            // Otherwise the playlist is built synchronously from the four resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39250_track_types, R.array.Audio39250_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is 24 hours. The age drops to 0 when a track-info dialog was open or
                // being fetched at save time.
                long ageInMillisecs = 86400000L;
                if (!showingTrackInfo && !savedShowingTrackInfo)
                    ageInMillisecs = 86400000;
                else
                    ageInMillisecs = 0;

                loadPlaylistFile(ageInMillisecs);
            }
            else
            {
                // The builder gets the playlist's path and the tracks from the resource arrays.
                // Shuffle and repeat modes come from saved preferences, and this class's name is
                // recorded as the owner.
                final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio39250/playlist_341749_214224_39250";

                final Playlist.PlaylistBuilder tracksExpander = expander.addTracks(this, R.array.Audio39250_track_files, R.array.Audio39250_track_titles, R.array.Audio39250_track_descriptions, R.array.Audio39250_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Stores the display's current rotation in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // Color.WHITE here means use the theme's toolbar colours for the icons and labels.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * These defaults apply until applyToolbarColor runs. The primary tint marks active controls
     * and the secondary tint marks inactive shuffle and repeat icons, as updateShuffleIcon and
     * updateRepeatIcon show.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Color.WHITE is a marker meaning "use the theme's toolbar color". In that case the primary
     * tint is the text colour of the toolbar_theme attribute, and the secondary tint is its secondary
     * text colour (else the primary one) for the shuffle and repeat icons.
     */
    private void applyToolbarColor(int themeToolbarColor)
    {
        if (themeToolbarColor == Color.WHITE)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
        }
        else
        {
            primaryTint = themeToolbarColor;
        }

        // Without a toolbar_theme attribute (resource id 0), the secondary tint stays equal to the
        // primary one.
        secondaryTint = primaryTint;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryTint);

        // SRC_IN replaces each icon's colour with the tint and keeps the icon's alpha, so the
        // icon's shape survives.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryTint);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryTint);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryTint);
    }

    private static String getEventName()
    {
        // Lower-cases the prefix and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a change made elsewhere takes effect when the activity comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bindService call while the first connection is still
        // pending. onStop resets both flags so the next start binds again. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so a second onStart without an
        // onStop does not register it twice. onStop unregisters each receiver and nulls its field.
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Brings the controls up to date with whatever service state is known now. When the
        // binding is still pending, onServiceConnected calls this again.
        updateMediaUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only the manager-backed playlist needs attention after a restart. An EXPANDED status
        // triggers a new expansion, and a SAVED status reloads the file with a 24-hour maximum
        // age.
        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Audio39250_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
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
    protected void onPause()
    {
        super.onPause();

        // Stores the first visible row, the playback state and the current index while the
        // activity can still be measured.
        savePlaylistPosition();

        // onRetainCustomNonConfigurationInstance sets this flag; it is cleared here on every
        // pause.
        retainedForConfigChange = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist file is saved only when the manager is not already saving or expanding, so
        // a save is not queued behind an operation still running.
        if (playlistExpandable)
        {
            if (!Audio39250_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset together so the next onStart requests a new binding.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are dropped so setTrackTitle and updateMediaUi look them up again
        // after restart. trackTitleView being null also makes updateMediaUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh action view and clears any deferred spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Any unfinished track-info fetch is cancelled so its listener does not open dialogs on a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        // Stops the time-label blinking before the activity goes away.
        blinkHelper.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A saved item lets onCreate treat the fetch as still in progress.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the dialog's scroll view only while the dialog is
        // showing; otherwise the last stored trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Sends the manager an EXPAND request. The manager replies with PLAYLIST_EXPANDED, or with
        // ERROR and status ERROR_EXPANDING, and PlaylistManagerReceiver handles both.
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39250_PlaylistManager.class);

        // The manager's current playlist is set from a builder with path, modes and owner but no
        // addTracks call. The track arrays travel as resource ids in the intent extras instead.
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio39250/playlist_341749_214224_39250";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio39250_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39250_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39250_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39250_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39250_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39250_playlist.json");
        // Asks the manager to save the playlist itself after expanding, which is why the EXPANDED
        // handler does not call savePlaylistFile.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner, or defers it until the menu exists.
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as its context and listeners; later calls
        // only give it the new playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39250));
        else
        {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            // Restores the first visible row stored by savePlaylistPosition in the activity's own
            // preferences, starting at row 0 when none is stored.
            final int firstVisibleRow = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleRow);
        }

        if (playlist != null && audioService != null)
        {
            // An explicit track from the launch intent takes priority over autoPlayPending.
            // Playback starts only if the service is stopped, or if it is paused on another
            // playlist, because && binds tighter than ||. A service paused on this same playlist
            // is left paused.
            if (autoPlayTrackIndex >= 0)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row the adapter no longer places, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio39250_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39250");
    }

    private void playTrack(final int trackIndex)
    {
        // The local playlist's current index is moved even when no service is bound yet, so the
        // row selection follows the click.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Nothing is sent unless the adapter gives an item for the index and the service is bound.
        // The service gets this playlist, a zero retry count and auto-resume turned off, and then
        // the play action with the track index.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes updateMediaUi look it up again and rewrite the
            // title with the new now-playing text.
            this.trackTitleView = null;
            
            // If the service is not bound, it is bound with the same play intent, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateMediaUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // This named preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
        // getPreferences, which holds the list position and player state.
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String statusMessage)
    {
        // The mode is applied to the service, the local playlist and the icon, then stored with
        // commit, which writes before returning. A toast appears only for a non-empty message.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusMessage)
    {
        // Turning shuffle on reorders the local playlist at once; turning it off only changes the
        // mode field.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the local one,
            // or when there is no local playlist. After onServiceConnected both fields can point
            // at the same object; the local shuffle has then already reordered it, hasSameOrder is
            // true, and the list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The mode comes from preferences with OFF as the default. valueOf throws
        // IllegalArgumentException for a stored name that is not a constant and never returns
        // null, so the fallbacks below run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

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

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Works the same way as getRepeatMode: a stored name, SEQUENTIAL by default, and the
        // fallbacks only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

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

    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is completely visible, for example with an empty list; that
            // case is stored as 0.
            final int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleRow != -1 ? firstVisibleRow : 0);

                    // Playback state and current index are stored by enum name and integer when a
                    // playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When kept, the share item is always shown as an action with the share icon; otherwise it
        // is removed from the menu.
        if (showShareOption)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // refreshItem is kept only for manager-backed playlists. A spinner requested before the
        // menu existed is started now through showRefreshAction.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked shuffle entry follows the mode stored in
        // preferences.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                final MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                // ONE_TRACK maps to the single entry and ALL_TRACKS to the all entry; OFF and any
                // other mode check the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    break;
                }
                final MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        // Only shows the no-current-track toast; it does not scroll the list.
        case R.id.goto_current_track:
            {
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
            }
            break;

        case R.id.refresh:
            // The list position is saved before expanding so the rebuilt list can be scrolled back
            // to the same row.
            savePlaylistPosition();
            expandPlaylist();
            handled = true;

            getEventName();
            getString(R.string.Audio39250_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio39250");
            Analytics.trackEvent("Audio", "Refresh", null);
            break;

        // The shuffle entries leave handled false, so the base class's onOptionsItemSelected also
        // receives them.
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat entries count as handled only when a playlist exists; without one they pass to
        // the base class and the mode is not changed.
        case R.id.repeat_mode_off:
            handled = (playlist != null);
            if (handled)
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            break;

        case R.id.repeat_mode_single:
            handled = (playlist != null);
            if (handled)
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break;

        case R.id.repeat_mode_all:
            handled = (playlist != null);
            if (handled)
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;

        case R.id.share:
            handled = true;
            String msgText = "";
            // The share text comes from the first source that has one. The first is the service's
            // now-playing text, with the URI appended for a remote item. The second is the local
            // current item formatted by buildShareText. The third is the ListNames fallback for
            // currentTrackIndex.
            if (audioService != null && audioService.hasTrack())
            {
                final String title = audioService.getNowPlayingText();
                // The no-track placeholder text is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    msgText = getString(R.string.listening_to, title);

                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote())
                {
                    if (msgText.length() > 0)
                        msgText += " ";
                    msgText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                msgText = buildShareText(playlist.getCurrentItem());
            }

            if (msgText.length() == 0)
            {
                msgText = getString(R.string.listening_to, ListNames.getName(Audio39250.this, currentTrackIndex));
            }
            
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
            startActivity(sendIntent);
            break;

        case R.id.stop:
            // Sends the stop action to the bound service and counts as handled even when no
            // service is bound.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is true from the
     * bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is read from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateMediaUi();

            // A service paused on this playlist makes the time label blink, matching the Paused
            // branch in AudioServiceReceiver.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }
            
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives the local playlist. When
                // both hold the same list, the activity adopts the service's instance so the
                // current index and state are shared by both, and the adapter is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending auto-play request runs now that the service exists. Unlike
                // refreshPlaylistView, it plays without checking the service's current state.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at "audio_cache.dat" and then merges the records of
            // "Audio39250_cache.dat" into it.
            audioCacheService.changeFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio39250_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            trackInfoHolder = null;
        }
    };

    private boolean isPlaylistPlaying()
    {
        // Returns true whenever the service holds the same playlist as this activity, whatever its
        // playback state. A paused or stopped service on this playlist also counts. A true result
        // also means audioService is non-null.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            return true;
        }

        return false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        // Rows outside the playlist get no menu entries at all.
        if (playlist == null || !(playlist.isValidIndex(itemPosition)))
            return;

        final AudioItem audioItem = playlist.getItem(itemPosition);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);

            // Group ids act as action codes read by onContextItemSelected: 6 is track info, 1
            // ringtone, 2 notification sound, 3 alarm sound and 4 share. The item id carries the
            // row position.
            menu.add(6, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony; hasTelephony treats a missing telephony
        // manager as having it.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(2, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(3, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (position == -1)
            return super.onContextItemSelected(item);

        final int category = item.getGroupId();
        switch (category)
            {
            case 6:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Showing dialog 3 starts the fetch: onPrepareDialog reads trackInfoItem
                        // and launches the matching task.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled)
                {
                    // Setting a sound takes two permissions in order. When the system-settings
                    // write permission is already held, only the storage permission remains.
                    // Otherwise the settings screen comes first, and onActivityResult continues
                    // with the storage step.
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The selected row is shared, not the playing track. An empty result
                            // falls back to the ListNames name.
                            String msgText = buildShareText(audioItem);
                            if (msgText.length() == 0)
                                msgText = getString(R.string.listening_to, ListNames.getName(Audio39250.this, currentTrackIndex));
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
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

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            case 11:
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from matching, and so
                        // replacing, an earlier one with the same target.
                        final int viewId = IdGenerator.next();

                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        // The play intent is fired after the download finishes. It carries the row
                        // index, the playlist id, the manager's action prefix, the title, and a
                        // PendingIntent that reloads the saved playlist file.
                        final Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39250_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);

                        final Intent loadPlaylistIntent = Audio39250_PlaylistManager.createLoadIntent(this, "Audio39250_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, viewId, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio39250_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39250");
                        }
                        else
                        {
                            // This error toast appears when getService returns null for the play
                            // intent.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                intent = null;

                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued. The direct
                    // call and the DOWNLOAD intent without autoplay lead to the same action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one the request does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                playTrack(position);
                getEventName();
                getString(R.string.Audio39250_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39250");
                break;

            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio39250_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39250");
                break;

            case 16:
                // Pause and stop act only when the row is the service's current track on this same
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                boolean startActivity = false;

                if (audioService != null && playlist != null)
                {
                    // For the current track, playback seeks to 0 and the stored progress is reset.
                    // For other rows only the stored progress is reset, which needs the cache
                    // service. The rows are redrawn only if one of these steps ran.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        startActivity = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        startActivity = true;
                    }
                    if (startActivity)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                intent = null;

                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent is sent to the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

        return true;
    }

    private void requestStoragePermission(final int ringtoneType, final int position)
    {
        // The pending type and row are stored so the dialog and permission callbacks can resume
        // the action later.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code equals the sound type (1, 2 or 3), which is how
                            // onRequestPermissionsResult knows which sound to set.
                            ActivityCompat.requestPermissions(Audio39250.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        }
        else
        {
            // With the permission already held, types 1, 2 and 3 map to the ringtone, notification
            // and alarm types of RingtoneManager. The pending values are cleared because nothing
            // is waiting.
            switch (ringtoneType)
            {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener buttonsListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener handles both buttons and tells them apart by the `which` value. The cancel
        // listener covers dismissal by the back key or by touching outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonsListener)
                .setNegativeButton(android.R.string.cancel, buttonsListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // An empty result array means the request was interrupted, so only a non-empty array
            // whose first entry is granted sets the sound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending values are cleared after every request code, including those passed to the
        // base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 in either field means no sound-setting action is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private void requestWriteSettingsPermission(final int ringtoneType, final int position)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system page where the user can allow this package to change
                        // system settings. Request code 50 sends the return to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, so earlier versions count as able to
        // write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        // Clearing these first turns a later cancel of the progress dialog into a no-op, and
        // onDestroy then has no finished task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        // The work is posted to the handler, which was created with the activity on its main
        // thread, so dialogs and views change on that thread. Without a handler nothing is shown.
        if (handler != null)
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String description = "";
                    // The stream result is compared by identity with the shared empty instance.
                    // The title gets the song title after two line separators, so item "A" with
                    // song "B" reads A, a blank line, then B.
                    if (result != null && result != ShoutcastInfo.empty())
                    {
                        final String lineFeed = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            description = item.title + lineFeed + lineFeed + result.getSongTitle();
                        else
                            description = item.title;

                        // A non-zero status gives the online text, followed by current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineFeed;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineFeed;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineFeed;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        description = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = description;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends only on whether this URI is the one recorded as
                    // failing.
                    if (isNewMetadataUrl(item.uri))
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

    private boolean isNewMetadataUrl(final String text)
    {
        // A URI counts as new unless it is null or equals the last URI whose stream fetch came
        // back null or empty. That URI then skips the network on later requests.
        return (text != null && !text.equals(lastInvalidHtml));
    }

    /**
     * The trackInfo fields feed dialog 2 in onPrepareDialog and are saved across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Marked volatile because the fetch listener writes it and the main thread reads it.
     */
    volatile String lastInvalidHtml;
    AudioItem trackInfoItem;

    TrackInfoTask trackInfoTask;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also when that item is removed.
     * showRefreshAction then defers the spinner.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * These constants equal the literal ids 2 and 3 used by the showDialog and removeDialog calls
     * elsewhere.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int SHOW_PROGRESS_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Both the OK button and cancelling clear showingTrackInfo, so a closed
                        // dialog is not restored after recreation.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case SHOW_PROGRESS_DIALOG:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                // Cancelling stops the running fetch and forgets its item. removeDialog discards
                // the managed dialog, so the next showDialog(3) creates a new one and
                // onPrepareDialog starts a new fetch.
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        trackInfoItem = null;

                        removeDialog(SHOW_PROGRESS_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // Each section's heading, rule and text are shown only when its value is non-empty and
            // hidden otherwise. An empty title shows the track_has_no_title text instead.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (contentText != null)
                    {
                        contentText.setText(trackInfoArtist);
                        contentText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (contentText != null)
                        contentText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (contentText != null)
                    {
                        contentText.setText(trackInfoAlbum);
                        contentText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (contentText != null)
                        contentText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (contentText != null)
                    {
                        contentText.setText(trackInfoYear);
                        contentText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (contentText != null)
                        contentText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (contentText != null)
                    {
                        contentText.setText(trackInfoShoutcast);
                        contentText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (contentText != null)
                        contentText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (contentText != null)
                    {
                        contentText.setText(trackInfoDescription);
                        contentText.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so it runs after
                        // layout. Before layout the scroll view has no content height to scroll
                        // through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (contentText != null)
                        contentText.setVisibility(View.GONE);
                }
            }
            break;

        // The fetch starts here, each time the progress dialog is shown. Live sources use
        // StreamInfoTask unless the URI failed last time. Assets are read through their file
        // descriptor, and any other item goes through FileInfoTask.
        case SHOW_PROGRESS_DIALOG:
            {
                // A null item leads to the else branch at the end, which shows an error toast.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewMetadataUrl(audioItem.uri))
                        {
                            // trackInfoItem is set again so a recreation during the fetch can
                            // restore it through "GettingTrackInfo".
                            trackInfoItem = audioItem;
                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                public void onTrackInfo(ShoutcastInfo result)
                                {
                                    // A null or empty result records the URI as failing before
                                    // loadTrackInfo runs, so loadTrackInfo already logs it as the
                                    // invalid case.
                                    if (result == null || result == ShoutcastInfo.empty())
                                        lastInvalidHtml = audioItem.uri;

                                    loadTrackInfo(audioItem, result);
                                }
                            };
                            final StreamInfoTask downloader = new StreamInfoTask(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            // A URI that failed before goes straight to the empty result with no
                            // network request.
                            loadTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        final MetadataListener listener = new MetadataListener()
                        {
                            // For files and assets the listener removes the progress dialog at
                            // once. Metadata fills artist, album and year, and the title is joined
                            // to a non-empty description by two line separators. A null result
                            // only posts a toast.
                            public void onMetadataLoaded(final TrackMetadata metadata)
                            {
                                removeDialog(SHOW_PROGRESS_DIALOG);

                                if (metadata != null)
                                {
                                    if (audioItem.description != null && audioItem.description.length() > 0)
                                        trackInfoTitle = audioItem.title + System.getProperty("line.separator") + System.getProperty("line.separator") + audioItem.description;
                                    else
                                        trackInfoTitle = audioItem.title;

                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = metadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                                else
                                {
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                Toast.makeText(Audio39250.this, getString(R.string.stream_track_info_was_not_obtained, audioItem.title), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try
                            {
                                final String fileName = audioItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the file name when
                                // the folder is set, so folder "music" and URI "t1.mp3" open
                                // "music/t1.mp3". With no folder, the URI is used as it is.
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;

                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(SHOW_PROGRESS_DIALOG);
                                            Toast.makeText(Audio39250.this, getString(R.string.asset_track_info_was_not_obtained, audioItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask streamTask = new FileInfoTask(listener);
                            trackInfoTask = streamTask;

                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog's removal and a toast are posted
                    // to the main thread and an analytics detail is logged.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(SHOW_PROGRESS_DIALOG);
                                Toast.makeText(Audio39250.this, getString(R.string.audio_item_was_not_obtained), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings page. If the permission is now held and an
        // action is waiting, the storage step follows. If it is still missing, the waiting action
        // is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as having telephony. Only a reported PHONE_TYPE_NONE returns
        // false.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    private void setItemAsSound(int position, int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        // External storage must be mounted before the item is even looked up; otherwise the toast
        // names the sound type that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                final AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        // A ringtone needs telephony, while notification and alarm sounds do not.
                        // The service receives the item, the playlist folder and the sound type.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int ringtoneType)
    {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Builds "title (artist, album, year)" plus the URI for remote items, wrapped in the "listening to" text.
    private String buildShareText(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Only the parts present go in the brackets, separated by commas. Title "T" with
                // artist "A" and year "Y" but no album gives "T (A, Y)"; with none of the three
                // the title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                // A remote item gets a space and its URI appended, so "T (A, Y)" becomes that
                // text, a space, then the URI. A local item shares the title alone.
                shareText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else
            {
                // With no title, the URI alone is used when present.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    shareText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the local playlist to the service and asks for the current index, or
            // index 0 when there is no playlist, with player type 0. Without a bound service the
            // click does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio39250_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39250");
            }
        }
        else if (id == R.id.pause)
        {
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
            // When the service is on this playlist, previous and next go to the service. Otherwise
            // only the local selection moves and the rows are redrawn, with no playback.
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast. Repeat cycles OFF, then
            // ONE_TRACK, then ALL_TRACKS, then back to OFF.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
            case OFF:
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * One Toast is reused with its text replaced, so each new message takes the place of the last.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone-service actions are matched, and neither branch changes the UI.
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    
    private void showRefreshAction()
    {
        // With the menu item present, its action view is expanded and the pending request is
        // cleared. Otherwise the request is stored for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        // Clears the pending request even when the menu item does not exist yet, so a later menu
        // creation does not start the spinner.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }
    
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds the same playlist as this activity,
            // so another screen's playback does not change these controls.
            if (!isPlaylistPlaying())
                return;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                String stateExtra = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, because valueOf throws
                // on any other value.
                switch (AudioService.PlaybackState.valueOf(stateExtra))
                {
                // While preparing, the title shows the service's now-playing text, the pause
                // button is shown, and the seek bar and time reset to zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    setPlayButtonsVisible(true);
                    startTitleBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // Stopped resets the seek bar and time and shows the play button. The title is
                // cleared unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    setPlayButtonsVisible(false);
                    startTitleBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing refreshes everything through updateMediaUi, which also restarts the
                // once-a-second progress updates.
                case Playing:
                    updateMediaUi();
                    setPlayButtonsVisible(true);
                    startTitleBlink();
                    break;

                // Paused shows the play button and starts the time label blinking.
                case Paused:
                    setPlayButtonsVisible(false);

                    if (blinkHelper != null)
                        blinkHelper.start();
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so each row's playing indicator
                // follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While the service is stopped and the
                // title is not the placeholder, new text is replaced by an empty title, keeping
                // the Stopped branch's cleared title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                // A service error message replaces the title text.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(final Playlist mergeplaylist)
    {
        if (audioService != null && mergeplaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.sync() is called before the playlists are compared.
                Playlist.sync();

                // When the service is on another instance of the same list, the current track is
                // found in the merged list. The service's stored index is kept if it still points
                // at the current item; otherwise the item is searched for, first as an item, then
                // by URI. A track that moved from index 4 to 6 is found at 6.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(mergeplaylist))
                        return;

                    int testIndex = servicePlaylist.getCurrentIndex();
                    if (testIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(testIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            testIndex = mergeplaylist.indexOf(serviceItem);
                            if (testIndex == -1)
                                testIndex = mergeplaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                            testIndex = -1;
                    }

                    if (mergeplaylist.isValidIndex(testIndex))
                        mergeplaylist.setCurrentIndex(testIndex);
                }

                // The merged playlist takes over the service's playback state, so the activity's
                // list shows the same state.
                mergeplaylist.playbackState = audioService.getState();
            }

            // Whenever a service and a merged playlist exist, the service receives it, even when
            // it had no playlist before.
            audioService.setPlaylist(mergeplaylist);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before `playlist` is replaced. It is true when the service had
                // no playlist or held the list this activity showed until now.
                boolean servicePlaylistValid = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist mergeplaylist = Audio39250_PlaylistManager.getCurrentPlaylist();
                if (mergeplaylist != null)
                {
                    // The loaded playlist replaces the local one but takes the modes stored in
                    // preferences, not those saved in the file.
                    playlist = mergeplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back to the file.
                    savePlaylistFile();
                    if (servicePlaylistValid)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0; 
                    }

                    updateMediaUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start(); 
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean servicePlaylistValid = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist mergeplaylist = Audio39250_PlaylistManager.getCurrentPlaylist();
                if (mergeplaylist != null)
                {
                    playlist = mergeplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After expansion the manager saves the file itself, so no save is requested
                    // here; the spinner is hidden once the new list is in place.
                    if (servicePlaylistValid)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0; 
                    }
                }

                hideRefreshAction();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusMessage != null)
                {
                    // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING hides the
                    // spinner; loading and saving errors leave the screen as it is.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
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

    private void loadPlaylistFile(long maxAge)
    {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
        // expansion. maxAge is in milliseconds.
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.action.LOAD", null, this, Audio39250_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39250_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
 
    private void savePlaylistFile()
    {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.action.SAVE", null, this, Audio39250_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39250_playlist.json");
        // The static current playlist is set before the SAVE request starts, so the manager saves
        // this activity's playlist.
        Audio39250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private void setPlayButtonsVisible(boolean playing)
    {
        // The pause button appears only when the caller reports playing and the service is on this
        // playlist; in every other case the play button appears.
        boolean drawPlaying = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (drawPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (drawPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private int lastRotation = -1;
    /**
     * Set from the "AutoPlayTrack" launch extra and reset to -1 after the track starts.
     */
    private int autoPlayTrackIndex = -1;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the activity's main thread, so runnables posted to it run on
     * that thread.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Each run shows the service position and posts itself again after 1000 ms while the
            // service is playing. The chain ends when playback stops or the service or seek bar is
            // gone.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startTitleBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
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
    
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private void updateMediaUi()
    {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls are live only when the service holds this playlist; otherwise they
            // reset to the no-track state.
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the title view has not been looked up yet
                    // or no real title is shown. A title already set by broadcasts stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The total time comes from getDuration, and a duration of -1 shows 0:00.
                    int trackTime = audioService.getDuration();
                    if (trackTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(trackTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A listener is installed on each call. A drag made by the user seeks only while
                // the service still holds this playlist, and the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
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
                startTitleBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Shuffle on uses the primary tint and keeps the current drawable; off and any other
            // mode use the shuffle icon with the secondary tint.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            // ONE_TRACK has its own icon. ALL_TRACKS uses the same icon as OFF but the primary
            // tint instead of the secondary one.
            switch (repeatMode)
            {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // The label is looked up on first use and cached; onStop does not clear this cache.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded even when the view is missing, so the text can be saved and
        // restored later.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Blinking stops only once currentTimeView has been looked up, and the label is forced
     * visible as it stops.
     */
    private void startTitleBlink()
    {
        if (blinkHelper != null)
        {
            if (currentTimeView != null)
            {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE); 
            }
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * This empty override means the base class's onUserLeaveHint does not run for this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Checks each playlist item's cache record against the files on disk and the service's
     * playback, then returns whether any record changed. The `activity` field must be set before
     * execute because doInBackground reads everything through it. onPostExecute redraws the rows
     * when something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio39250 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // File checks run only with caching enabled. With caching off, hasFile stays
                // false, so cached flags are cleared and DOWNLOADED records are reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();

                final boolean autoCleanup = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean hasCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // current item in the comparisons below.
                    final AudioItem currentItem = (hasCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int count = activity.playlist.size();

                    // The loop also stops as soon as the task is cancelled, leaving the remaining
                    // items unchecked.
                    for (int x = 0; x < count && !isCancelled(); ++x)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(x);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;

                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached whose file is missing loses its flag. A
                                // DOWNLOADED record gets the flag when its file exists and drops
                                // to NONE when it does not; both cases count as a change.
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        hasFile = file.exists();
                                    }

                                    if (!hasFile)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        hasFile = file.exists();
                                    }

                                    if (hasFile)
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // autoCleanup, read from isAutoDownloadEnabled, makes QUEUED items
                                // that are downloadable and not live start downloading. A PLAYING
                                // or STREAMING record on anything other than the service's current
                                // item becomes STOPPED.
                                if (autoCleanup && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!hasCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused. A stopped service leaves the record
                            // unchanged.
                            if (hasCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no playback states are changed.
                    final int count = activity.playlist.size();

                    for (int x = 0; x < count && !isCancelled(); ++x)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(x);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean hasFile = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        hasFile = file.exists();
                                    }

                                    if (!hasFile)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        hasFile = file.exists();
                                    }

                                    if (hasFile)
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            final Boolean changed = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * onReceive ignores every broadcast it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
