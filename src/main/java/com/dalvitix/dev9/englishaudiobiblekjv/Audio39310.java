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

/**
 * Implements the click listener for the transport buttons and the two PlaylistAdapter callback
 * interfaces, so one instance serves as the listener for the controls and for every list row.
 */
public class Audio39310 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{

    private static boolean enabled = true;

    // AndromoActivity ////////////////////////////////////////////////////////

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Delegates to the helper object shared by all instances of this class, passing the fixed key
     * "none"; what the key selects is decided inside the helper.
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Reads the class list from the activity_000_classes string array resource, so the result
     * changes only with the resources and never with runtime state.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39310_activity_title);
    }

    /**
     * Supplies the audio_main layout. onCreate never calls setContentView itself, so the recycler,
     * the control stub and the ad container it looks up must all come from this layout.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a null field means that receiver is not registered at the moment.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate; the receivers registered through it only see broadcasts sent
     * through the same process-local manager, not system-wide broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39310_activity_title);

        // The transport controls live in a ViewStub that is inflated here with the music_controls
        // layout; when inflation returns no view the stub is hidden so it takes no space.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout
            // instead of being given the stub's id.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The null check matters because updatePlayButtons fills these same two fields lazily;
        // both paths share the cached button references.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next are kept only as locals because nothing besides the click listener
        // needs them after setup.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: unlike the buttons this lookup is not
        // null-checked, and playTrack, refreshUi and the receivers call getAdapter on it directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so
        // notifyDataSetChanged calls from the receivers do not force a relayout of the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info lookup was still pending at save time, which is known
        // from the presence of the GettingTrackInfo parcelable in the bundle.
        boolean showTrackInfo = false;
        // Reads back the keys written by onSaveInstanceState; a key renamed there must be renamed
        // here as well, or the value silently comes back as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Reapplying the saved status text puts the last title back on screen before the
            // service reconnects and refreshUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores whether a refresh spinner was requested before the options menu existed;
            // onCreateOptionsMenu starts the spinner when it finds this set.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are only read on a fresh start, so a recreation after a configuration
        // change does not replay the AutoPlayTrack request; -1 means no track was asked for.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; updateAdapter and onServiceConnected start track 0 only while
        // this flag is true.
        playFirstTrack = false;

        // When the manager is not already loading or expanding, expandability is decided from the
        // track type and file arrays: an expandable list is requested from the manager
        // asynchronously, a plain list is built here synchronously.
        if (!Audio39310_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39310_track_types,
                    R.array.Audio39310_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable lists.
                needRefresh = true;

                // don't reload the playlist from the internet if we're just
                // going to show track info
                loadPlaylist((showingTrackInfo || showTrackInfo) ? 0L : (1000L * 60L * 60L * 24L));
                // 24 hours
            } else {
                // The fixed path here must match the one used in expandPlaylist, since
                // isSamePlaylist comparisons elsewhere decide whether the service's list is this
                // activity's list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39310/playlist_341749_214224_39310";
                // Track entries come from four parallel resource arrays (files, titles,
                // descriptions, types), read by the builder index by index.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio39310_track_files,
                        R.array.Audio39310_track_titles,
                        R.array.Audio39310_track_descriptions,
                        R.array.Audio39310_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat modes come from preferences, so a list built here starts in
                // the modes the user last chose.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // Attaches the adapter immediately because no manager broadcast will follow for a
                // non-expandable list.
                updateAdapter();
            }
        } else {
            // The manager is busy with a request made earlier; on a fresh start expandability is
            // recomputed, while after a recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39310_track_types,
                        R.array.Audio39310_track_files);
                needRefresh = playlistExpandable;
            }

            // If an expansion is in flight, the refresh spinner is shown; it is stopped again by
            // PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
            if (Audio39310_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 is the sentinel that tells applyColors to take the primary colour from the toolbar
        // theme.
        applyColors(-1);
    }

    /**
     * Computes the primary colour (from the argument, or from the toolbar theme when given -1) and
     * a secondary colour derived from it, then tints the controls. Play, pause, previous, next,
     * title and times get the primary colour; shuffle and repeat get the secondary one, which
     * updateShuffleIcon and updateRepeatIcon switch to primary when a mode is active. With -1 and
     * no toolbar theme, primaryColor keeps its previous value. Because -1 is the sentinel, opaque
     * white (0xFFFFFFFF, which is -1 as an int) cannot be passed as an explicit colour.
     */
    private void applyColors(int primaryCl)
    {
        if (primaryCl == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            primaryColor = primaryCl;
        }

        // Without a toolbar theme the secondary colour simply equals the primary one.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with the filter
            // colour.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * A controls colour of -1 leaves the control bar background as it is; the primary colour goes
     * on to applyColors(int) with the same -1 convention.
     */
    @Override
    protected final void applyColors(int controlsCl, int primaryCl)
    {
        if (controlsCl != -1) {
            controlsColor = controlsCl;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyColors(primaryCl);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on every start, so a player-type preference changed elsewhere is picked up
        // the next time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind services
        // AudioService
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bindService while the first connection is still
            // pending; both flags are reset in onStop after unbinding.
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; audioService is only
            // available once audioConnection.onServiceConnected has run, so code before that point
            // has to cope with a null service.
            Intent intent = new Intent(
                    "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcasts
        // AudioServiceReceiver
        if (audioServiceReceiver == null) {
            // Listens for the five playback broadcasts. CATEGORY_DEFAULT is added because an
            // intent filter matches only if it lists every category the intent carries.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            // Receives the outcome of SetRingtoneService, started from setAudioAsSound.
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts;
            // PlaylistManagerReceiver reacts to each.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even if the service is not yet bound; in that case it shows the no-track state, and
        // onServiceConnected calls it again once the service arrives.
        refreshUi();

    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Restart handling only concerns lists that come from the manager; a resource-built list
        // needs no reload.
        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        // EXPANDED starts a fresh expansion with its spinner; SAVED reloads the saved file with a
        // 24-hour (86,400,000 ms) max age; other statuses leave the list untouched.
        PlaylistStatus status = Audio39310_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000L * 60 * 60 * 24);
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

        // Saves the scroll position and playback state before the activity may be stopped, so
        // updateAdapter can scroll back on the next create.
        savePlaylistPosition();
        retaining = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        // Reloads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second save request is
        // not sent over one in flight; lists built from resources are not written here.
        if (playlistExpandable && !Audio39310_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel(true) interrupts the worker; doInBackground also checks isCancelled between items
        // and onPostExecute ignores a cancelled result.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding is tied to serviceBound; resetting both flags lets the next onStart bind
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregistering here pairs with the registration in onStart, so no broadcast reaches this
        // activity while it is stopped.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping titleView makes the next refreshUi take the title from the service, since
        // refreshUi rewrites the title whenever titleView is null; seekBar is looked up again in
        // refreshUi.
        titleView = null;
        seekBar = null;

        // Collapses any spinner and clears startProgressWhenReady, so a stale refresh request does
        // not start a spinner after restart.
        stopRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled before the activity goes away so its listener does
        // not later post dialog work for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the pause blink so the timer does not keep toggling a view of a destroyed
        // activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Set true when the framework asks for non-configuration state and cleared again in onPause.
     */
    private boolean retaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is pending; onCreate treats the presence of this key as a
        // lookup in progress and reads null when it is absent.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while track info is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate restore the refresh spinner and the menu's refresh item without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * All restoration happens in onCreate from the same bundle; this override only lets the
     * framework restore the view hierarchy.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the track arrays. Before the request
     * is sent, a new playlist built with the same path, modes and owner as in onCreate (with no
     * tracks added) is placed in the manager's static current-playlist slot. The intent carries
     * the resource ids of the four track arrays, the file name shared with loadPlaylist and
     * savePlaylistFile, and SAVE_AFTER_EXPANDING, which is why the PLAYLIST_EXPANDED handler does
     * not save the file itself. startRefresh shows the spinner until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio39310_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39310/playlist_341749_214224_39310";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39310_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39310_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39310_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39310_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39310_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39310_playlist.json");

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
     * to the saved position and handles a pending auto-play. For example, with AutoPlayTrack 3 and
     * a service paused on this same list, nothing is played, yet autoPlayTrack is still reset to
     * -1, so the request is consumed at most once. With no request, track 0 is started only while
     * playFirstTrack is set.
     */
    private void updateAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed for the three leading arguments; it is the context and
            // implements both adapter listener interfaces.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio39310);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaylistPosition into the activity's own preferences; 0 is
        // used before anything has been saved.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service; when either is missing the request
        // stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback is started only if the service is stopped, or paused on a different
                // list, so a track the user paused on this list is not restarted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!playFirstTrack) {
                    return;
                }
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio39310_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39310");
    }

    /**
     * Selects the index on the local playlist first, then, if both the row item and the service
     * are available, hands the playlist to the service and sends a play intent with the index.
     * Without a service only the selection changes. The play request goes through startService, so
     * the service keeps running after this activity unbinds. If the service is not bound, the same
     * intent is also used to bind, and onServiceConnected refreshes the UI; otherwise refreshUi
     * runs at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Retry count and auto-resume are reset so the new request starts with fresh error
            // handling.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next refreshUi take the new track's title from the
            // service.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshUi();
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon and stores
     * the mode's enum name under REPEAT_MODE. commit() writes synchronously, so getRepeatMode sees
     * the new value immediately. A null or empty message skips the toast, as used by the options
     * menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences pref = prefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling when
     * switching to SHUFFLE. The service's list is reshuffled only when there is no local list or
     * its order differs from the local one; when both fields refer to the same object (as after
     * onServiceConnected adopts the service's list), the order is already the same and it is not
     * shuffled twice. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService == null ? null : audioService.getPlaylist();
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null
                    || currentPlaylist.hasSameOrder(playlist) == false)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences pref = prefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file, distinct from getPreferences(MODE_PRIVATE), whose file is named
     * after the activity class and holds the scroll and playback position.
     */
    private SharedPreferences prefs()
    {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as the default. Enum.valueOf never returns null and throws
     * IllegalArgumentException for a stored name that is not a constant, so the fallback chain
     * below runs only when prefs() yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences pref = prefs();
        Playlist.RepeatMode repeatMode = null;

        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default; an
     * unknown stored name throws instead of falling back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences pref = prefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, for example with an empty list, and is
            // stored as 0 so the later scrollToPosition gets a valid index.
            int firstCompletelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePos == -1) {
                firstCompletelyVisiblePos = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePos);
                    if (playlist != null) {
                        // Playback state and current index are saved alongside the scroll
                        // position, only when a playlist exists.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareVisible is set the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu entirely.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the list can be refreshed. A refresh requested before the
        // menu existed (startProgressWhenReady) is started now that the item can show its progress
        // view.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu is about to show, so the checked shuffle and repeat entries always
     * reflect the stored preferences rather than a state captured at creation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry; ONE_TRACK and ALL_TRACKS select the single and all
                // entries.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * result true means the item was handled here; false lets the superclass see it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // updateAdapter can restore it when PLAYLIST_EXPANDED arrives.
                savePlaylistPosition();

                expandPlaylist();

                eventName();
                getString(R.string.Audio39310_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39310");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode;
                    switch (item.getItemId()) {
                        case R.id.shuffle_mode_on:
                            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                            break;

                        default:
                        case R.id.shuffle_mode_off:
                            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            break;
                    }

                    setShuffleMode(shuffleMode, null);
                    // Reported as not handled, so the superclass also gets the shuffle item after
                    // the mode has been applied.
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                // Repeat entries are applied only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case R.id.share:
                {
                    // Share text comes from the service's now-playing text when it has a track,
                    // ignoring the no-track placeholder, with the URI appended for remote items.
                    // Otherwise it comes from the local playlist's selected item, and as a last
                    // resort from the list name for selectedIndex.
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                }
                break;

            default:
                result = false;
                break;

        }

        // Short-circuit evaluation means the superclass is only consulted for items not handled
        // here.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a local playlist exists and the service plays this same
     * list; the receivers, seek bar, blink and prev/next buttons are all gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Encodes the chosen action in the group id and the row position in the item id, which
     * onContextItemSelected decodes. Track info (group 6) is offered only for a non-null item, the
     * ringtone entry (group 1) only on devices with telephony, and the notification, alarm and
     * share entries (groups 2 to 4) according to their feature flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) {
            return;
        }

        // Out-of-range positions produce no menu at all, which also protects getItem below.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * The item id carries the row position and the group id selects the action; -1 marks an item
     * not built by onCreateItemContextMenu and goes to the superclass. Groups 1 to 3 need
     * system-settings write access before the sound can be set, which is requested first when
     * missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings() == true) {
                        handleSoundRequest(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSoundRequest(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSoundRequest(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // An item missing at the position or a missing playlist produces an error toast
                // instead of a share intent.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem pendingAudioItem = playlist.getItem(position);
                    if (pendingAudioItem != null) {
                        pendingAudioItem.type.isLiveStream();
                        // The item is remembered for onPrepareDialog, which starts the metadata
                        // lookup when the progress dialog is shown.
                        pendingItem = pendingAudioItem;
                        showDialog(DIALOG_GETTING_META_DATA);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();

                        Playlist playlist = this.playlist;

                        String title = audioItem.title;
                        // The play intent is stored in a PendingIntent so the cache service can
                        // start playback of this index once the download finishes; it carries the
                        // playlist id, the manager's action prefix and a second PendingIntent that
                        // reloads the playlist file.
                        Intent intent = new Intent(
                                "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39310_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio39310_PlaylistManager.createLoadIntent(this, "Audio39310_playlist.json");

                        // A separate request code from IdGenerator keeps this PendingIntent
                        // distinct from the auto-play one; PendingIntents with the same request
                        // code and an equal intent would be treated as the same.
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise the same request is sent to AudioCacheService as a start
                            // intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio39310_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39310");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without auto-play, through the bound service when
                        // available, otherwise through a start intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null  && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getString(R.string.Audio39310_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39310");
                break;
            case 16:   // 16 = pause
                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track, so a row menu cannot pause another list's playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case 17:   // 17 = stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case 18:   // 18 = rewind to start
                // Rewinds a track to its start: the current track is sought to 0 in the service,
                // and the cached progress for the row is reset in both cases when the cache
                // service is bound. The rows are refreshed only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:   // 19 = delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // start intent when the service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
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

    /**
     * Stores the request and position in fields so the permission callbacks can complete it later,
     * then needs WRITE_EXTERNAL_STORAGE. The request number 1, 2 or 3 doubles as the permission
     * request code, so onRequestPermissionsResult maps it back: a notification request (2) comes
     * back as code 2 and sets TYPE_NOTIFICATION. When permission is already granted the sound is
     * set at once and the pending fields are cleared.
     */
    private void handleSoundRequest(int request, int position)
    {
        pendingRequest = request;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // If the user refused before, an explanation dialog comes first; only its positive
            // button leads to the permission request, and any other button or cancelling clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest equals the request stored on entry unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio39310.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequest);
                                        return;

                                    default:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }

        switch (request) {
            case 1:
                setAudioAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array, as delivered when the request is interrupted, counts as a
        // denial. Unknown codes go to the superclass, and the pending request is cleared in every
        // case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Explains the need for system-settings write access, then opens the system screen for this
     * package with request code 50; onActivityResult re-checks the permission when that screen
     * returns.
     */
    private void requestWriteSettings(int request, int position)
    {
        pendingRequest = request;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                    startActivityForResult(intent, 50);
                                    return;
                                }

                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Below API 23 the permission is granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; the permission is checked directly. If granted and a
        // request is pending, handleSoundRequest is entered again and continues with the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingPosition != -1) {
                    handleSoundRequest(pendingRequest, pendingPosition);
                }
            }
            else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private int controlsColor;
    /**
     * Default tint used until applyColors derives colours from the toolbar theme; it remains when
     * no toolbar theme is set.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Filled in onServiceConnected from the binder; onDestroy drops it, but onServiceDisconnected
     * does not.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds; it prevents a second bind while one is
     * pending.
     */
    private boolean bindRequested = false;

    /**
     * Used directly when set; most cache actions otherwise fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The list the adapter shows. It can be replaced by the service's own instance when both are
     * the same list, or by the manager's loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Decided in onCreate from the track arrays and kept across recreation; it gates the refresh
     * item, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;

    private MetadataLoader metadataLoader;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches read by the context and options menus; ringtone, notification and alarm
     * start off, share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog use it for dialog work.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Non-null only while the inflated menu contains the refresh item; startRefresh and
     * stopRefresh work through it.
     */
    private MenuItem refreshItem;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Remembers a refresh started before the menu existed, so onCreateOptionsMenu can start the
     * spinner later.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * -1 until set; passed to ListNames.getName for the fallback share text.
     */
    int selectedIndex = -1;

    /**
     * -1 means no sound request is pending; both fields are set together when a permission flow
     * starts and cleared together when it ends.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

    /**
     * Reacts to the bind: stores the service, refreshes the UI, and starts the blink when the
     * service is paused on this list. It then reconciles playlists: if the service already holds a
     * non-empty playlist that is the same list, the activity adopts that instance so both share
     * one current index; if the service's list is null or empty, it is given the local one. A
     * different non-empty list in the service is left alone. A pending auto-play track, or track 0
     * when playFirstTrack is set, is then started.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshUi();

            if (audioService != null && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Icons follow the stored preferences rather than the service, since getShuffleMode
            // and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // The framework calls this when the service's process is lost, not after unbindService;
        // only the flag is cleared and audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The shared cache file is selected before this list's own file is passed to
            // mergeAndDelete.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39310_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Also drops the metadata loader together with the cache binding.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * View references cached by the setter helpers and looked up again when null; onStop clears
     * titleView and seekBar.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Each tick flips blinkOn and shows or hides the elapsed time accordingly, so the time flashes
     * while playback is paused; stopBlink makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A single toast is reused, so quick toggles replace its text instead of stacking several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself after 1000 ms only
     * while the service is playing, so the updates end on their own when playback pauses or stops.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ignores every broadcast unless the bound service plays this activity's list. STATE_CHANGED
     * maps the state name through valueOf, which throws for a missing or unknown name. For
     * example, "Paused" shows the play button and starts the blink, while "Stopped" zeroes the
     * seek bar, shows play and clears the title unless it already shows the no-track text. After
     * any state change the rows are refreshed so their state is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        else {
                            // onStop clears seekBar, so it may need to be looked up again before
                            // it can be reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshUi sets the duration and title and restarts the one-second
                        // progress updater.
                        refreshUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While the service is stopped, a
                // non-empty text is blanked unless the title currently shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the local one, takes its
     * shuffle and repeat modes from preferences rather than from the list's stored values, is
     * synced to the service and shown. The loaded case also saves the file and refreshes the
     * controls; the expanded case relies on the manager saving after expansion and stops the
     * spinner. A NOT_LOADED result triggers an expansion, so a failed file load falls back to
     * rebuilding the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced below, so it compares the service's list
                // with the previous local list: the service is given the new list when it has none
                // or holds the same list.
                boolean restartStream = (audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39310_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylistFile();
                    if (restartStream) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartStream = (audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39310_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartStream) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Called even when no list came back, so a failed expansion does not leave the
                // spinner running.
                stopRefresh();
            }

            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws for an unknown status string; among the handled statuses
                    // only ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus playlistStatus = Enum.valueOf(PlaylistStatus.class, status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Track index from the launching intent, -1 when none; consumed once by updateAdapter or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track that
     * is currently playing selected when the service already plays the same list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing to sync without a service or a list.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        // A service without a list just receives the loaded one below.
        if (currentPlaylist != null) {
            Playlist.sync();
            // At both call sites playlist has just been set to loadedPlaylist, so this compares
            // the service's list with the newly loaded one. A matching list only gets its playback
            // state copied; a different list that is not the same playlist is left in the service
            // untouched.
            if (!currentPlaylist.matches(playlist)) {
                if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                // The service list's own index is kept when it still points at the item the
                // service is playing; otherwise that item is looked up in the loaded list, first
                // as an item and then by URI. For example, if the service plays an item the loaded
                // list holds at index 6, index 6 is selected; if neither lookup finds it, the
                // index stays -1 and the selection is left unchanged.
                int currentIndex = currentPlaylist.getCurrentIndex();
                if (currentIndex == -1
                    || !AudioItem.areSame(
                        currentPlaylist.getItem(currentIndex),
                        audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentIndex = loadedPlaylist.indexOf(audioItem);
                        if (currentIndex == -1) {
                            currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(currentIndex)) {
                    loadedPlaylist.setCurrentIndex(currentIndex);
                }
            }
            loadedPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Rebuilds the control bar from the service. While the service plays this list, the seek bar's
     * range is the track duration, a position or duration of -1 shows "0:00", and the title is
     * taken from the service when titleView was cleared or the status is unset or the no-track
     * placeholder. Otherwise the bar is disabled and reset, the no-track title is shown and the
     * rows are refreshed.
     */
    private void refreshUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the periodic updater only while playing; progressUpdater keeps
                    // reposting itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still plays this list;
                        // the elapsed time label follows the drag in both cases.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist file, passing the file name and the maximum age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.action.LOAD",
                null,
                this,
                Audio39310_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39310_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.action.SAVE",
                null,
                this,
                Audio39310_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39310_playlist.json");
        // The list to write is placed in the manager's static slot before the save request is
        // sent.
        Audio39310_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Last text passed to setTrackTitle, even when the view was missing; it is saved across
     * recreation and compared with the no-track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * Shows the refresh progress as the menu item's expanded action view, or, before the menu
     * exists, records the request so onCreateOptionsMenu can start it.
     */
    private void startRefresh()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The pause button is shown only when playing is true and the service plays this list; for
     * example, playing true while the service plays another list still shows the play button.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showStop = false;

        if (playing && isPlayingPlaylist()) {
            showStop = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text can be restored
     * later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL, and any
     * other value, resets the shuffle drawable and uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable and differ only in tint, primary for active and secondary for off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The blink timer may have left the elapsed time hidden, so stopping it also makes the view
     * visible; nothing happens while the view has not been looked up yet.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message)
    {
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

    /**
     * False without a bound cache service or with a null or empty name; otherwise true only when
     * the path given by the cache service exists on storage.
     */
    private boolean fileExistsInCache(String fileName)
    {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Ids for the managed-dialog API: onCreateDialog builds each dialog once, and onPrepareDialog
     * runs on every showDialog call.
     */
    private static final int DIALOG_STREAM_INFO = 2;
    private static final int DIALOG_GETTING_META_DATA = 3;

    /**
     * Texts shown in the track-info dialog; they are saved and restored with the instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a lookup is pending, which
     * onSaveInstanceState and onCreate use to resume it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream page that returned no usable info; declared volatile, so a value
     * written on one thread is visible to reads on others.
     */
    volatile String lastBad7Html;

    private View trackInfoView;
    /**
     * True from showing the info dialog until its OK button or cancel; saved so the dialog state
     * survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Clears the task and pending item on the calling thread, then posts the dialog work to the
     * main-thread handler. The title becomes the item title plus two line separators and the
     * current song title when that is non-empty. The stream statistics become one line each for
     * status, listeners, peak, maximum and bitrate. Album, artist and year are blanked and the
     * scroll offset reset before the dialog is shown.
     */
    private void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo info)
    {
        trackInfoTask = null;

        this.pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                // The progress dialog is removed rather than dismissed, so the next lookup builds
                // a fresh one through onCreateDialog.
                removeDialog(DIALOG_GETTING_META_DATA);

                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = pendingItem.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = pendingItem.title
                                + newline
                                + newline
                                + info.getSongTitle();
                    }
                    else {
                        trackInfoTitle = pendingItem.title;
                    }
                    // A non-zero status selects the online text, zero the offline text.
                    trackInfoShoutcast = getString(info.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, info.bitrate)
                            ;
                }
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoDescription = pendingItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_STREAM_INFO);

                // The stream listener records a bad URL before calling showTrackInfo, so a failed
                // lookup is logged as "Invalid 7.html" here.
                if (isNewTrackPage(pendingItem.uri)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                }
                else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * Return true if this is a different Shoutcast 7.html page than the last one
     * that returned bad data.
     *
     * If this is not a new page, or the parameter is null, return false.
     *
     * @param url
     * @return
     */

    private boolean isNewTrackPage(String url)
    {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * Track info inflates its content view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; both OK and cancel clear showingTrackInfo. The metadata dialog is an
     * indeterminate progress dialog whose cancellation cancels the running task and removes the
     * dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_STREAM_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;

            case DIALOG_GETTING_META_DATA:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_META_DATA);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Every section is shown with its heading and divider only when its text is non-empty, and
        // hidden entirely otherwise; an empty title shows the no-title text instead.
        if (id == DIALOG_STREAM_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                }
                else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a posted runnable, after the dialog has laid
                    // out its content; it is restored only when a description is present.
                    final ScrollView scrollView  = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, Audio39310.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_GETTING_META_DATA) {
            // Starts the lookup for the pending item. A live stream is queried unless its URL
            // already returned bad data, in which case empty info is shown at once without a
            // request. Assets and files go to their own tasks, and every path ends in
            // showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Stream

                    // don't hold this indefinitely waiting on a page that
                    // already returned bad data
                    if (isNewTrackPage(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                // A null or empty result marks this url as bad for the next request.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBad7Html = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // File or Asset
                pendingItem = item;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(ShoutcastInfo info)
                    {
                        showTrackInfo(item, info);
                    }
                };
                // Assets are read through a file descriptor from the AssetManager; other items are
                // passed by URI string.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio39310$17(this, item));
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetFileName = item.uri;
                        // The playlist's folder prefixes the asset name when set, e.g. folder "f"
                        // and URI "t.mp3" give "f/t.mp3".
                        String assetSubFolder = playlist != null ? playlist.folder : null;
                        if (assetSubFolder != null && !"".equals(assetSubFolder)) {
                            assetFileName = assetSubFolder + "/" + assetFileName;
                        }
                        // openFd throws an IOException for a missing asset or one stored
                        // compressed; the catch then clears the task and pending item and posts
                        // empty info, so the progress dialog still closes.
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFileName)});
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(new Audio39310$17(this, item));
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] {item.uri});
                return;
            }

            // With no pending item there is nothing to look up. The progress dialog is removed, and a
            // toast shown, on the next message loop pass instead of from inside its own preparation.
            if (handler != null) {
                handler.post(new Audio39310$19(this));
            }
            // Logged whether or not the handler exists.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE marks a
     * device without a phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Requires mounted external storage, a valid index and an item that is not a live stream; a
     * ringtone additionally requires telephony. The item, the playlist's folder and the
     * RingtoneManager type are sent to SetRingtoneService, and each failed condition shows its own
     * toast instead.
     */
    private void setAudioAsSound(int position, int type)
    {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }

        if (mExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                             getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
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
     * Appends the non-empty artist, album and year in parentheses after the title, separated by ",
     * ", and the URI for remote items, then wraps the result in the listening_to string. For
     * example, title "T", artist "A", no album and year "Y" give "T (A, Y)". An item without a
     * title falls back to its URI alone.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Track info
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist =
                    (artist != null
                        && artist.length() > 0);
                boolean hasAlbum =
                    (album != null
                        && album.length() > 0);
                boolean hasYear =
                    (year != null
                        && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                shareText = title;
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                shareText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    // OnClickListener implementation /////////////////////////////////////////

    @Override
    public void onClick(View v)
    {
        // Play hands the local playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop are forwarded to the service when bound. Previous and next go
        // to the service only when it plays this list; otherwise they just move the local
        // selection and redraw the rows without starting playback.
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio39310_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39310");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
            // OFF; each change shows a toast with the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Brings the cache state of every playlist item in line with the files on
     * storage and with what the audio service is currently playing.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Must be assigned before execute: doInBackground dereferences it without a null check and
         * reads the activity's fields from the worker thread.
         */
        Audio39310 activity;

        /**
         * Runs on the main thread; the rows are redrawn only when the task was not cancelled and
         * the background pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each tracked item's cache record with storage: a cached flag whose file is
         * missing, or whose cache is disabled, is cleared, and a DOWNLOADED item is flagged cached
         * if its file exists or reset to NONE if it does not. For example, a cached item whose
         * file was removed gets its flag cleared and the adapter is refreshed afterwards. With a
         * bound audio service, queued items are also downloaded when auto-download is on, and
         * stale PLAYING or STREAMING states are set to STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean online = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() is used as the
                    // current item; since playingPlaylist is false then, the current-item block
                    // below is not entered.
                    AudioItem currentItem = playingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.fileExistsInCache(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.fileExistsInCache(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state the continue leaves the row and
                            // changed as they are.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the cache-flag reconciliation runs; rows that
                    // already agree with storage are skipped by the continue statements and do not
                    // count as changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.fileExistsInCache(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.fileExistsInCache(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}
