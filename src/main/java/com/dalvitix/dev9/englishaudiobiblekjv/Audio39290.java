/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and hands playback to a bound AudioService by starting that service
 * with action intents. onStart binds the service and registers three local broadcast receivers,
 * and onStop unregisters them and unbinds. In between, those receivers keep the seek bar,
 * play/pause buttons, title and list in step with service broadcasts. Expandable playlists go
 * through Audio39290_PlaylistManager, which loads, expands and saves a JSON file and answers with
 * broadcasts that swap in a new Playlist. Shuffle and repeat choices persist in shared
 * preferences, and context-menu entries set sound types, share, or open numbered track-info
 * dialogs.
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

/**
 * The activity is its own click, context-menu and item-click listener, so refreshPlaylistAdapter
 * passes this instance as the first three PlaylistAdapter constructor arguments. Its state is
 * spread across many fields declared further down; most are plain flags or cached views that are
 * read and written only on the main thread, apart from lastBadHtml, which is volatile.
 */
public class Audio39290 extends com.dalvitix.dev9.englishaudiobiblekjv.AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Delegates to the static helper with the key "none"; that helper is a single instance shared
     * by every Audio39290 object, because the field is static.
     */
    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Supplies the class list from the activity_000_classes string array to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39290_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup order matters here: the music_controls stub is inflated before any button lookup so
     * those ids can be found in the activity's hierarchy. Saved state is restored before the
     * playlist decision, because the track-info flags change the maximum age passed to
     * loadPlaylist. Theme colors are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through this manager;
        // onCreate always runs before onStart, so it is ready in time.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39290_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout; applyColors
            // looks the controls up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached fields that setPlayPauseVisibility also fills
        // lazily, so the lookup only happens when the field is still empty. Every listener is
        // attached behind a null check because a layout without one of these ids yields null from
        // findViewById.
        if (playButton == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is used without a null check, so audio_main must contain R.id.recycler, or
        // setHasFixedSize throws a NullPointerException.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // trackInfoRequested becomes true when the saved state says the track-info dialog was open
        // or a track-info fetch was still pending (a saved GettingTrackInfo item). It later
        // switches the load age passed to loadPlaylist from 86400000 to 0.
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            // lastBadHtml is restored so that hasNewMetadata keeps comparing against the same URI
            // after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is pushed back into the title view right away, so a rotated screen
            // shows the same status line before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These two flags are read by onCreateOptionsMenu, which runs after onCreate.
            // Restoring them keeps the refresh action, and its expanded action view if a refresh
            // was running, across recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        // Only a fresh launch reads AutoPlayTrack; after recreation the saved state wins, so a
        // rotated activity does not start the requested track again. A value of -1 means no
        // request. refreshPlaylistAdapter or onServiceConnected plays the track once both the
        // playlist and the service exist, and then resets the value to -1.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        // When the manager is already loading or expanding, no new load is started here; the
        // result reaches PlaylistManagerReceiver as a broadcast. Expandability and the refresh
        // action are recomputed only on a fresh launch, since recreation restored both from the
        // bundle.
        if (Audio39290_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39290_track_types, R.array.Audio39290_track_files);
                needRefreshAction = playlistExpandable;
            }
            // refreshMenuItem is still null in a new instance, so enableRefreshMenu only sets
            // startProgressWhenReady here, and onCreateOptionsMenu expands the refresh action once
            // the item exists.
            if (Audio39290_PlaylistManager.isExpanding(this)) {
                enableRefreshMenu();
            }
        } else {
            // An expandable playlist is loaded asynchronously from Audio39290_playlist.json
            // through the manager. The maximum age is 86400000 ms (24 hours), or 0 when the
            // track-info dialog was showing or being fetched. A non-expandable playlist is built
            // synchronously from the four parallel track arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39290_track_types, R.array.Audio39290_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path string is used by expandPlaylist, so both builders describe the
                // same playlist.
                builder.path = "Audio39290/playlist_341749_214224_39290";
                builder = builder.addTracks(this, R.array.Audio39290_track_files, R.array.Audio39290_track_titles, R.array.Audio39290_track_descriptions, R.array.Audio39290_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the playback preferences, so a rebuilt playlist
                // starts in the modes the user last chose.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The adapter is created or updated immediately, because no manager broadcast will
                // arrive for a playlist built this way.
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive its colors from the toolbar theme instead of taking
        // a supplied color.
        applyThemeColors(-1);
    }

    /**
     * A mainColor of -1 means "use the toolbar theme": the active color becomes the themed primary
     * color, or keeps its current value when toolbar_theme resolves to id 0. The inactive color
     * starts equal to the active one and is replaced by a secondary color derived from it when the
     * theme exists. Transport buttons, title and time labels get the active color. The shuffle and
     * repeat indicators get the inactive color until updateShuffleButton and updateRepeatButton
     * recolor them per mode.
     */
    private void applyThemeColors(int mainColor) {
        if (mainColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            activeIconColor = mainColor;
        }
        inactiveIconColor = activeIconColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeIconColor);
        }
    }

    /**
     * Base-class hook. A mainColor of -1 leaves the control bar background untouched; any other
     * value paints the bar and is kept in controlsBackgroundColor. chromeColor is passed straight
     * to applyThemeColors, so a chromeColor of -1 again falls back to the toolbar theme.
     */
    @Override
    protected final void applyColors(int mainColor, int chromeColor) {
        if (mainColor != -1) {
            controlsBackgroundColor = mainColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(chromeColor);
    }

    /**
     * Lower-cases the literal and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding is guarded by serviceBound and bindingInProgress, so a second onStart does not stack
     * another binding. bindingInProgress stays true after the connection arrives and is cleared
     * only in onStop, together with serviceBound. The START intent also serves as the bind intent;
     * BIND_AUTO_CREATE creates the service if needed, and onServiceConnected fills audioService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent startIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field again. This pairs every registration with exactly one unregistration
        // across start/stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filters = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filters);
            }
        }
        if (setRingtoneReceiver == null) {
            // Ringtone results are broadcast by SetRingtoneService after setAudioAs starts it;
            // this filter takes both the success action and the error action.
            IntentFilter filters = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filters);
            }
        }
        if (playlistManagerReceiver == null) {
            // These five actions are the manager's replies to LOAD, EXPAND and SAVE requests.
            // PlaylistManagerReceiver branches on each of them.
            IntentFilter filters = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filters);
            }
        }
        // On the first start audioService is usually still null, so this shows the idle "no track"
        // state. onServiceConnected calls updatePlaybackUi again once the binding completes.
        updatePlaybackUi();
    }

    /**
     * Runs only when the activity returns from the stopped state. For expandable playlists, the
     * manager's status decides what happens: EXPANDED starts a new expansion, SAVED reloads the
     * JSON file with the one-day maximum age, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39290_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * The scroll position and playback state are saved every time the screen leaves the
     * foreground, so refreshPlaylistAdapter can scroll back later. configurationChanging, set by
     * onRetainCustomNonConfigurationInstance, is cleared here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is saving or expanding, then undoes everything
        // onStart set up.
        if (playlistExpandable && !Audio39290_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so its background loop stops at the next isCancelled
        // check and onPostExecute skips the list refresh.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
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
        // Clearing these cached views forces updatePlaybackUi and setTrackTitle to look them up
        // again on the next start. updatePlaybackUi also rewrites the title when no title view is
        // cached.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh action view and clears startProgressWhenReady, so a refresh that
        // is still running is not shown as in progress after a restart.
        disableRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled so it does not call loadTrackInfo for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // Stopping the blink timer ends the runnable that toggles currentTimeView's visibility.
        if (titleBlinkTimer != null) {
            titleBlinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under exactly the same name; renaming one on
     * only one side silently loses that value. The dialog's scroll offset is captured only while
     * the track-info dialog is showing and its view exists; otherwise no TrackInfoScrollY is
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!(pendingTrackInfoItem == null)) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (!(trackInfoView == null)) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (!(scrollView == null)) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends an EXPAND request to the manager service. Before the intent goes out, a playlist with
     * the same path, modes and owner but no tracks is handed to the manager through
     * setCurrentPlaylist. The intent carries the resource ids of the four parallel track arrays
     * and the JSON file name, and SAVE_AFTER_EXPANDING asks for the result to be written
     * afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR; both collapse the refresh
     * action expanded at the end of this method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39290_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39290/playlist_341749_214224_39290";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist pl = builder.build();
        Audio39290_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39290_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39290_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39290_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39290_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39290_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        enableRefreshMenu();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the playlist into the existing adapter,
     * then scrolls back to the saved listIndex (0 by default). Pending playback is resolved only
     * when both the playlist and the service exist. An AutoPlayTrack index takes priority over a
     * pending load, which plays track 0. In both cases the track starts only if the service is
     * stopped, or paused on a different playlist, so a paused session on this same playlist is
     * left alone.
     */
    private void refreshPlaylistAdapter() {
        SharedPreferences prefs;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39290);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (!(playlist == null || audioService == null)) {
            // Example: autoPlayTrack is 3 and the service is paused on this playlist, so nothing
            // plays. autoPlayTrack is still reset to -1 and playlistLoadPending cleared, so the
            // request is not retried later.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playlistLoadPending) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request and no pending load, the method returns here and leaves
                // playlistLoadPending untouched.
                return;
            }
            playlistLoadPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; every other tap
     * starts that track through playTrack and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio39290_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39290");
    }

    /**
     * Sets the playlist's current index first, then takes the item from the adapter. With no
     * adapter item or no service, it stops there and only the index has changed. Otherwise the
     * service receives this playlist, its retry count and auto-resume are reset, and a play intent
     * with TRACK_INDEX is sent through startService.
     */
    private void playTrack(int trackIndex) {
        AudioItem pressedItem;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            pressedItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            pressedItem = null;
        }
        if (pressedItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);
        // Clearing the cached title view makes updatePlaybackUi write the service's now-playing
        // text again. If the service is not bound, the same play intent is used to bind, and
        // onServiceConnected then refreshes the UI.
        trackTitleView = null;
        if (serviceBound) {
            updatePlaybackUi();
        } else {
            bindingInProgress = true;
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Receives the AudioService through the binder's serviceRef, so the binder must be a
     * ServiceBinder; any other IBinder makes the cast throw. The UI is refreshed first, and the
     * time label starts blinking when the service is paused on this playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (!(audioService == null || !isPlaylistActive() || audioService.getState() != AudioService.PlaybackState.Paused || titleBlinkTimer == null)) {
                titleBlinkTimer.start();
            }
            // Reconciles the two playlists. A missing or empty service playlist receives this one.
            // A service playlist that isSamePlaylist as this one replaces the local object, so the
            // activity, service and adapter share one instance and its current index. A different
            // playlist is left in the service untouched.
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay or load playback is honored here for the case where
                // refreshPlaylistAdapter ran before the binding completed; each request is then
                // cleared so it plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
            // The indicators are updated from the stored preferences rather than from the service,
            // so they always match what the menus and onClick read.
            updateShuffleButton(getPlaylistMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * A named preferences file holds the shuffle and repeat modes. It differs from getPreferences,
     * which keys on the activity class and holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and stores
     * the enum name under REPEAT_MODE with a synchronous commit. A toast is shown only for a
     * non-empty message, so menu selections pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatButton(newMode);
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE always shuffles the local playlist. The service's playlist gets the new
     * mode too, but it is shuffled only when hasSameOrder says its order differs from the local
     * list. Choosing SEQUENTIAL only changes the mode field and does not reorder either list here.
     * The mode name is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        Playlist pl = null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !pl.hasSameOrder(playlist);
                }
                if (shuffle) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleButton(newMode);
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference takes priority, and a missing key yields OFF. valueOf throws
     * IllegalArgumentException for a stored string that is not a RepeatMode constant, so the value
     * must be an enum name like the one setRepeatMode writes. The playlist, then the service, then
     * OFF are used only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and a default of SEQUENTIAL; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0 so the later scrollToPosition gets a valid index. The playback state name and
     * current index are stored only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced to always show in the action bar with a share icon, or removed when
     * showShareMenu is false. With needRefreshAction the refresh item is kept and remembered in
     * refreshMenuItem. If an expansion started before the menu existed (startProgressWhenReady),
     * its action view is expanded now. Otherwise the item is removed and refreshMenuItem cleared,
     * so enableRefreshMenu falls back to only setting the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry that matches the stored modes.
     * Any shuffle mode other than SEQUENTIAL checks "on". Repeat starts from "off" and switches
     * only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for both shuffle items and for the repeat items when there is no
     * playlist, so those selections also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED rebinds the list.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39290_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39290");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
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
            // The message is built in priority order. First the service's now-playing text, unless
            // it equals the no_track string, plus the URI of a remote current item. Next the local
            // playlist's current item through formatNowPlaying. Last, listening_to with the
            // ListNames entry for lastTrackIndex.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Sends the service's stop action and reports the item as handled even when no service
            // is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and holds a playlist that isSamePlaylist as the
     * activity's. Receivers, seek handling and button visibility use it to ignore playback of any
     * other playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Group ids encode the action and item ids carry the row position; onContextItemSelected reads
     * them back with getGroupId and getItemId. Track info (group 6) is added only for a non-null
     * item. Ringtone (1) also needs a phone radio. Notification (2), alarm (3) and share (4)
     * depend only on their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneSupport()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to super. Groups 1 to 3 go directly to the storage-permission
     * step when writing system settings is already allowed, and otherwise through the system
     * write-settings screen first; onActivityResult resumes with the stored type and position.
     * Every listed group returns true even when its guard skipped the action, and unlisted groups
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;

            int groupId = item.getGroupId();
            Intent shareIntent = null;
            switch (groupId) {
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String msg = formatNowPlaying(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // pendingTrackInfoItem must be set before showDialog(3), because onPrepareDialog
                // for the progress dialog reads it to choose which info task to run.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play. Builds a PLAY intent for this position and playlist id, and
                // wraps a manager LOAD intent for the JSON file and the play intent in
                // PendingIntents. Each gets a fresh request code from IdGenerator, so they stay
                // distinct PendingIntents even though equality ignores extras. The autoplay
                // PendingIntent goes to the cache service directly when bound, or inside a
                // DOWNLOAD intent otherwise.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39290_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio39290_PlaylistManager.createLoadIntent(this, "Audio39290_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio39290_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39290");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download without autoplay, directly through the bound cache
                // service or through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                    if (!(playlist == null || audioCacheService == null)) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio39290_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39290");
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio39290_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39290");
                    break;
                // Pauses only when this row is the service's current track on this same playlist;
                // for any other row nothing is sent.
                case 16:
                    if (!(audioService == null || playlist == null)) {
                        boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistLoaded && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(shareIntent);
                        }
                    }
                    break;
                // Stops under the same rule as pause: this playlist must be loaded in the service
                // and the row must be its current track.
                case 17:
                    if (!(audioService == null || playlist == null)) {
                        boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistLoaded && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(shareIntent);
                        }
                    }
                    break;
                // Restart. For the service's current track the playback seeks to 0. The cache's
                // stored progress for the row's URI is reset whenever the cache service is bound,
                // and the list is redrawn only when something was reset.
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean notifyDataSetChanged = false;
                        if (isPlaylistLoaded && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            notifyDataSetChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            notifyDataSetChanged = true;
                        }
                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the row's track, directly when the cache service is
                // bound, otherwise with a DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Remember which action (1 ringtone, 2 notification, 3 alarm) and which row are waiting for a
     * permission; -1 in both means nothing is pending. They carry the request across the
     * permission dialog and the write-settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Menu type 3 maps to setAudioAs type 4, while 1 and 2 map unchanged; getTypeLabel uses the
     * same 1, 2 and 4 codes. When WRITE_EXTERNAL_STORAGE is already granted, the action runs at
     * once and the pending pair is cleared. Otherwise the menu type doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound to set. A rationale dialog
     * comes first when the platform says one should be shown.
     */
    private void requestStoragePermissionAndSet(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAudioAs(trackIndex, 1);
                    break;
                case 2:
                    setAudioAs(trackIndex, 2);
                    break;
                case 3:
                    setAudioAs(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;

        } else {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldExplain) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code comes from pendingPermissionType, which
                                        // still holds the type stored on entry unless another
                                        // request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio39290.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back press or by touching outside.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A grant result of 0 is PackageManager.PERMISSION_GRANTED. Codes 1 to 3 are the ones
     * requestStoragePermissionAndSet passed in. The pending pair is cleared afterwards whatever
     * the outcome, including after codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first, then opens ACTION_MANAGE_WRITE_SETTINGS for this package with
     * request code 50. onActivityResult decides from Settings.System.canWrite rather than from the
     * result code. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions the permission is granted at
     * install time, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The item whose info is being fetched. It is non-null while progress dialog 3 is up, and it
     * is saved as GettingTrackInfo so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Receives the fetched info from the task listeners. It clears the task and the pending item,
     * then posts the UI work to the main-thread handler, so callers on any thread are fine. The
     * posted work removes the progress dialog, fills the trackInfo fields and shows dialog 2,
     * whose onPrepareDialog copies those fields into the views.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    ShoutcastInfo shoutcastInfo = info;
                    // ShoutcastInfo is compared with empty() by reference, so only a null info or
                    // the exact object returned by empty() counts as "no stream data". In that
                    // case the stream section is hidden through an empty string.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "A" and song title "B" give "A", a blank line, then
                        // "B", using the platform line separator; an empty song title leaves just
                        // "A".
                        String format = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + format + format + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text. Current, unique, peak and
                        // maximum listeners and the bitrate follow, each on its own line.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + format + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + format + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + format + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + format + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are blank here (a file's tags come through
                    // Audio39290$17), so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio39290.this.showDialog(2);

                    // The analytics label depends only on whether the item's URI differs from
                    // lastBadHtml, not on what the fetch returned.
                    if (hasNewMetadata(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml. For such live streams
     * onPrepareDialog skips the stream fetch and shows empty info at once.
     */
    private boolean hasNewMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from any thread is visible to the main-thread reads in hasNewMetadata.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist the manager must expand. It decides
     * whether onRestart and onStop involve the manager at all, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; while true, refreshPlaylistAdapter and onServiceConnected play track 0
     * once both the playlist and the service exist.
     */
    private boolean playlistLoadPending;
    private static boolean initialized = true;
    /**
     * Indicator colors: applyThemeColors replaces both values, and the update button methods read
     * them to mark a mode as on or off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private int controlsBackgroundColor;
    boolean showingTrackInfo;
    /**
     * Index passed to ListNames.getName when a share message has nothing better to name.
     */
    int lastTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the screen shows. It may be replaced by the manager's result or by the service's
     * instance in onServiceConnected, so any other holder of an old reference can see a different
     * object.
     */
    private Playlist playlist;
    private MetadataLoader pendingCacheAdapter;

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean configurationChanging;

    /**
     * Looked up lazily and cached. onStop clears seekBar and trackTitleView so a later lookup
     * finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu keeps the refresh action; enableRefreshMenu and
     * disableRefreshMenu check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action view should be expanded while the menu item does not exist
     * yet; onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Mirrors the title last set through setTrackTitle. It is compared with the no_track string to
     * decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    private Toast toast = null;

    /**
     * Set only in onServiceConnected and dropped in onDestroy; every use checks it for null
     * because broadcasts and clicks can arrive before binding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Default capabilities: ringtone, notification and alarm entries start disabled and share
     * enabled, so the context menu offers track info and share unless these flags change.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareMenu = true;

    private boolean cacheServiceBound;
    private Audio39290.CacheSyncTask cacheSyncTask;
    private boolean titleBlinkVisible = false;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted to it run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     * STATE_CHANGED maps the state onto the controls. Preparing shows pause and zeroes progress.
     * Stopped shows play and clears a title that is not no_track. Playing reruns updatePlaybackUi,
     * which also schedules the progress updater. Paused shows play and starts the blinking. The
     * list is redrawn after any state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!Audio39290.this.isPlaylistActive()) {
                return;
            }
            String newTitle;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; valueOf throws for an unknown name and
                // for a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            newTitle = audioService.getNowPlayingText();
                            setTrackTitle(newTitle);
                        }
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopTitleBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar is cached; after onStop it stays
                // null until updatePlaybackUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    newTitle = TimeFormatter.format(position);
                    setCurrentTime(newTitle);
                }

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. When the service is stopped and the current title
                // is not no_track, the title is cleared instead, so a stopped screen stays blank
                // rather than showing the old track.
                newTitle = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = Audio39290.this.getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(Audio39290.this.getString(R.string.no_track)))) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title line; a missing message leaves
                // the title unchanged.
                newTitle = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (newTitle != null) {
                    setTrackTitle(newTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, stamp it with the stored
     * repeat and shuffle modes, reconcile it with the service through applyLoadedPlaylist and
     * rebind the adapter. LOADED also saves the playlist and restarts blinking for a paused
     * service. NOT_LOADED falls back to an expansion. EXPANDED and an ERROR_EXPANDING status
     * collapse the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaylistLoaded = true;
                // Computed before the swap. It is false without a service or when the service
                // holds a different playlist, and true when the service holds none or the same
                // one. Example: service playlist null gives true, so the new list is handed to the
                // service below.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isPlaylistLoaded = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Audio39290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    // Writes the adopted playlist back to Audio39290_playlist.json through the
                    // manager's SAVE action.
                    savePlaylist();
                    if (isPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (titleBlinkTimer != null)) {
                        titleBlinkTimer.start();
                    }

                }
            } else {
                if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A file that could not be loaded is rebuilt from the track resources with an
                    // EXPAND request.
                    expandPlaylist();
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean isPlaylistLoaded = true;
                    if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                        isPlaylistLoaded = false;
                    }
                    Playlist.RepeatMode repeat = getRepeatMode();
                    Playlist.ShuffleMode shuffle = getPlaylistMode();
                    Playlist newPlaylist = Audio39290_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeat;
                        playlist.shuffleMode = shuffle;
                        applyLoadedPlaylist(playlist);
                        refreshPlaylistAdapter();

                        updateShuffleButton(getPlaylistMode());
                        updateRepeatButton(getRepeatMode());
                        if (isPlaylistLoaded) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }

                    }
                    disableRefreshMenu();
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING changes the UI, by collapsing the refresh action.
                    String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                disableRefreshMenu();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's position. Without a
     * service or a playlist it does nothing. With no service playlist, the new one is simply set.
     * When the service's list neither matches this.playlist nor isSamePlaylist as the new one, the
     * method returns without touching the service.
     */
    private void applyLoadedPlaylist(Playlist playlist) {
        if (audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.sync();
            if (!oldPlaylist.matches(this.playlist)) {
                if (!oldPlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // The current index is carried over: the old index if its item is still the
                // service's current item, otherwise the position of that item in the new list,
                // first by identity and then by URI. Example: old index 4 no longer holds the
                // current item, and that item sits at 6 in the new list, giving 6. An invalid
                // result leaves the new list's index as it was.
                int oldIndex = oldPlaylist.getCurrentIndex();
                int newIndex;
                if ((oldIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        newIndex = playlist.indexOf(currentAudioItem);
                        if (newIndex == -1) {
                            newIndex = playlist.indexOfUri(currentAudioItem.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                } else {
                    newIndex = oldIndex;
                }
                if (playlist.isValidIndex(newIndex)) {
                    playlist.setCurrentIndex(newIndex);
                }
            }
            // The playback state is copied from the service, so the adapter can mark the playing
            // row.
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * Asks the manager to load Audio39290_playlist.json no older than maxElapsedMilliseconds; the
     * reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxElapsedMilliseconds) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.action.LOAD", null, this, Audio39290_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39290_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxElapsedMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.action.SAVE", null, this, Audio39290_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39290_playlist.json");
        Audio39290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always looks the seek bar up again, because onStop nulls the field. Without a service, or
     * with another playlist active, it resets the controls to idle, shows no_track and redraws the
     * list. Otherwise max and position come from the service; -1 from getPosition or getDuration
     * is shown as 0:00. The title is replaced only when no title view is cached or the current
     * title is missing or no_track, so an error shown by the receiver is kept.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        int trackId;
        if (seekBar != null) {
            if ((audioService == null) || (!isPlaylistActive())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                trackId = audioService.getPosition();
                if (trackId != -1) {
                    seekBar.setProgress(trackId);
                    setCurrentTime(TimeFormatter.format(trackId));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                trackId = audioService.getDuration();
                if (trackId != -1) {
                    setTotalTime(TimeFormatter.format(trackId));
                } else {
                    setTotalTime("0:00");
                }
                // While playing, progressUpdater is posted to run one second later and keeps
                // reposting itself from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only changes made by the user seek, and only when this playlist is active; the time
            // label follows the drag whenever a service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {

                }
            });
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Runs on the seek bar's message queue and reposts itself every second while the service is
     * playing. The chain ends when playback stops or the service or seek bar reference is null. A
     * position of -1 shows 0:00 in the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String timeStr = TimeFormatter.format(seekPos);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Pause is shown only when isPlaying is true and this playlist is active; every other case
     * shows play. When both buttons exist, exactly one of them is visible.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        boolean pausing = false;
        if ((isPlaying) && (isPlaylistActive())) {
            pausing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pausing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pausing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu does it once the item is created.
     */
    private void enableRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if the item exists, and always clears the pending flag so
     * a menu created later does not expand it.
     */
    private void disableRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon in the active color. Any other value is drawn like OFF.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color. SHUFFLE only recolors with the
     * active color and keeps whatever drawable is already set.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused, so repeated taps update a single toast's text; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Looks the total-time label up on first use and ignores the call if the layout has none.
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
     * Same lazy lookup for the current-time label. The blink runnable and stopTitleBlink act only
     * after this has cached the view.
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
     * statusText is updated even when no title view exists, so the value is still saved in
     * onSaveInstanceState and compared by the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Blinks the current-time label while playback is paused.
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current phase and then flips titleBlinkVisible, so successive
            // ticks alternate between visible and invisible. Nothing happens until currentTimeView
            // has been cached.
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
     * Leaves the label visible after stopping. If the label was never looked up, the timer is not
     * stopped here either.
     */
    private void stopTitleBlink() {
        if ((titleBlinkTimer != null) && (currentTimeView != null)) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise it checks the file at
     * the path the cache service derives from the name.
     */
    private boolean isCacheFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Assumes phone support when no TelephonyManager is available. Only PHONE_TYPE_NONE, as on
     * devices without a cellular radio, returns false.
     */
    private boolean hasPhoneSupport() {
        boolean hasSupport = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasSupport = false;
            }
        }
        return hasSupport;
    }

    /**
     * type uses 1 ringtone, 2 notification and 4 alarm, the codes getTypeLabel accepts. External
     * storage must report "mounted", which is Environment.MEDIA_MOUNTED. Live streams are refused,
     * and so is a ringtone without phone support. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back through the broadcasts registered in
     * onStart.
     */
    private void setAudioAs(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getTypeLabel(type)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneSupport = hasPhoneSupport();
                        if ((!phoneSupport) && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any other code. Menu type 3 must therefore be mapped to
     * 4 before it gets here; passing 3 would throw.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Without a title the URI is used. With a title, album, artist and year are appended in
     * parentheses, joined by commas, and a remote item also gets its URI after a space. Example:
     * title "T", album "A", artist "R", no year gives "T (A, R)". The result is always wrapped in
     * listening_to, and a null item gives listening_to with empty text.
     */
    private String formatNowPlaying(AudioItem audioItem) {

        String nowPlayingText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            boolean hasTitle = true;
            if (text == null) {
                hasTitle = false;
            } else if (text.length() == 0)
                hasTitle = false;

            if (!hasTitle) {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
                nowPlayingText = text;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 when there is no
     * playlist. Prev and next go through the service when this playlist is active; otherwise they
     * only move the local index and redraw, so the selection can change without a service. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio39290_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39290");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * The view and the values behind track-info dialog 2. loadTrackInfo fills the values, and they
     * are saved across recreation so the dialog can be rebuilt with the same text and scroll
     * offset.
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
     * For dialog 2, each section (artist, album, year, stream, description) shows its heading,
     * divider and text only when its text is non-empty; otherwise all three are set to GONE.
     * Nothing is filled unless showingTrackInfo is true and onCreateDialog has inflated
     * trackInfoView. For dialog 3, the preparation picks and starts the task that fetches the
     * info.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }
            TextView titleView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (titleView != null) {
                if ((trackInfoTitle != null)
                        && (trackInfoTitle.length() > 0)) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
            if ((trackInfoArtist != null)
                    && (trackInfoArtist.length() > 0)) {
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
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView
                    .findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
            if ((trackInfoAlbum != null)
                    && (trackInfoAlbum.length() > 0)) {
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
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            View shoutCastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null)
                    && (trackInfoShoutcast.length() > 0)) {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if ((trackInfoDescription != null)
                    && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description has been laid out;
                    // restoring trackInfoScrollY earlier would have no content height to scroll
                    // within.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            // With no pending item, the removal of the progress dialog and the error toast are
            // posted rather than done inline, because this code runs while the dialog is being
            // prepared.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio39290.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // Live streams whose URI differs from lastBadHtml are fetched by StreamInfoTask, and
            // the task is kept in trackInfoTask so a cancel can stop it. Other live streams show
            // empty info at once.
            if (item.type.isLiveStream()) {
                if (hasNewMetadata(item.uri)) {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener target = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                            loadTrackInfo(item, shoutcastInfo);
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(new Audio39290$16(this, item));
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    loadTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                pendingTrackInfoItem = item;
                TrackInfoTask.Listener target = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                        loadTrackInfo(item, shoutcastInfo);
                    }
                };
                // Asset paths are joined with the playlist folder when it is set. Example: folder
                // "audio" and URI "a.mp3" open "audio/a.mp3". When the asset cannot be opened, the
                // task is dropped and empty info is posted instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio39290$17(this, item));
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String path = playlist != null ? playlist.folder : null;
                        if ((path != null) && (!"".equals(path))) {
                            filename = path + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    loadTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Anything else is treated as a file and handed to FileInfoTask with its URI.
                    FileInfoTask fileTask = new FileInfoTask(new Audio39290$17(this, item));
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read; both OK
     * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Its cancel
     * stops the running task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dlg;

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // When no task is running, a cancel leaves trackInfoTask and
                        // pendingTrackInfoItem untouched.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Request 50 comes back from the write-settings screen. The result code is ignored and
     * canWriteSettings decides. When it is granted and an action is still pending, the flow
     * resumes at the storage-permission step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Reconciles the audio cache state of every playlist track with the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio39290 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is done unless both a playlist and a cache service exist. With an audio
            // service, play states are also reconciled; without one, only the cached flags are
            // corrected.
            if (!(activity.playlist == null || activity.audioCacheService == null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                int size;
                AudioItem item;
                String uri;
                CacheItem cacheItem;
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist is active, AudioItem.empty() stands for "no current
                    // item", so isCurrent is false for every row.
                    if (isPlaylistActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED item without the flag gets the flag if its
                                // file exists, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    boolean isValid = cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (!isValid) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (isValid) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume downloading when auto-download is on, but
                                // only downloadable, non-live ones.
                                if ((downloadQueued) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaylistActive) || (!isCurrent)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item mirrors the service: streaming gives STREAMING,
                            // other playback gives PLAYING, and paused gives PAUSED. Any other
                            // service state reaches continue and leaves changed as it was.
                            if (isPlaylistActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached flag and DOWNLOADED corrections
                    // run; play states are left alone.
                    size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isValid = cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (!isValid) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (isValid) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because the task is declared with raw types; onPostExecute unboxes it and
            // redraws the list only when something changed and the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object aObject) {
            boolean contentChanged = ((Boolean) aObject).booleanValue();
            if (!isCancelled() && contentChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection, the cache is pointed at audio_cache.dat and then mergeAndDelete is called
     * with this screen's Audio39290_cache.dat. A disconnect clears the bound flag and
     * pendingCacheAdapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39290_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheAdapter = null;
        }
    };

}
