/*
 * Runs one audio screen that shows a playlist of tracks, drives a bound playback service and keeps
 * the player controls in step with that service. In onCreate the playlist is either built at once
 * from resource arrays or requested from a playlist manager service, which later answers through
 * local broadcasts. onStart binds the playback service and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so every service and
 * receiver link is valid only between those two calls. Playback state, seek position and the
 * now-playing title flow from the service into the views through those broadcasts, through
 * updatePlayerUi and through a once-a-second progress runnable. A track's context menu leads to a
 * track-info dialog fed by background lookups, to sharing, to cache downloads and to a chain of
 * permission requests that ends in setting the track as a system sound.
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

/**
 * Acts as the click listener for every player button and as both callback interfaces of the
 * playlist adapter, so row clicks and row context menus come back into this class.
 */
public class Audio39309 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it
     * with this activity and the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio39309_activity_title);
    }

    /**
     * onCreate never calls setContentView itself, so every view it looks up has to come from the
     * audio_main layout supplied here.
     */
    @Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    @Override protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Taken in onCreate and used by onStart and onStop to register and unregister all three
     * receivers, so it has to be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Only the two-argument applyColors changes this, and only when that argument is not -1; it
     * then becomes the controls' background color.
     */
    private int musicControlsColor;

    /**
     * Order matters here: the controls are inflated and wired, the playlist view is set up, saved
     * state is read, and only then is the playlist built or requested, because those later steps
     * use the restored flags.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39309_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; if the layout has no such stub, the
        // controls are simply left out.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id, which lets the two-argument applyColors find it as R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            // ViewStub.inflate returns the new root view; a null result hides the stub so no empty
            // space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the player buttons.
        if (playButton == null) {
            // Cached in a field because setPlayButtonsVisible switches these two buttons often and
            // looks them up only when the field is still null.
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
        // Previous, next, shuffle and repeat are wired only here and not cached; onClick tells
        // them apart by view id.
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Hook up RecyclerView.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view, because this call has no null check in front
        // of it.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean orientationChanged = false;
        // A non-null bundle means the activity is being recreated; each key read here is written
        // under the same name in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track-info lookup was still running when the old instance went
            // away; orientationChanged then lowers the playlist age limit to 0 further down.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                orientationChanged = true;
            }

            // These strings are the contents of the track-info dialog, restored so onPrepareDialog
            // can show the same text again without a new lookup.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pushes the saved title back into the title view; setTrackTitle also stores it in
            // statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu can turn the refresh indicator back on when a
            // refresh was still running at save time.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle incoming intent.
        Intent intent = getIntent();
        // The AutoPlayTrack extra is honored only on a fresh start, so recreation never replays a
        // track; for example, extra 3 with no bundle gives pendingAutoPlayTrack 3, which
        // refreshList or onServiceConnected then uses and resets to -1.
        if (intent != null) {
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in this method asks for a default auto-play, so any request starts from false.
        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will supply the playlist instead.
        if (!Audio39309_PlaylistManager.isLoadingOrExpanding(this)) {
            // See whether the playlist from the R.array items can be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio39309_track_types,
                R.array.Audio39309_track_files
            );

            // Expandable playlists are never built here: they arrive later through
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED, and the refresh menu item
            // is kept for them.
            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 × 60 × 60 × 1000; while the track-info dialog or a pending
                // lookup is being restored, 0 is sent to the manager in place of that limit.
                long maxAge = 86400000; // 24 hours.
                if (showingTrackInfo || orientationChanged) {
                    maxAge = 0;
                }
                // The LOAD answer reaches PlaylistManagerReceiver, which onStart registers only
                // after this method returns.
                loadPlaylist(maxAge);
            }
            else {
                // Create our playlist from the R.array items.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path string is used in expandPlaylist, so playlists built on either
                // route carry the same path.
                builder.path = "Audio39309/playlist_341749_214224_39309";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                    R.array.Audio39309_track_files,
                    R.array.Audio39309_track_titles,
                    R.array.Audio39309_track_descriptions,
                    R.array.Audio39309_track_types
                );
                // Shuffle and repeat come from the shared preferences through getShuffleMode and
                // getRepeatMode, so the last choice the user made survives restarts.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // build() gives the finished playlist at once, so refreshList can bind it to the
                // adapter right away.
                playlist = trackBuilder.build();

                // Make the list show the tracks.
                refreshList();
            }
        }
        else {
            // A restored bundle already holds needRefresh and playlistExpandable, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39309_track_types,
                    R.array.Audio39309_track_files
                );
            }
            // The options menu may not exist yet at this point, in which case startRefreshing only
            // records startProgressWhenReady for onCreateOptionsMenu.
            if (Audio39309_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Cache the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stored in lastRotation; a null default display leaves that field at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to read the color from the toolbar theme instead of taking a passed
        // value.
        applyColors(-1);
    }
    /**
     * Works out themeColor and secondaryColor and then tints the controls with them. Because -1 is
     * the marker for reading the theme, opaque white (0xFFFFFFFF, which is -1 as an int) cannot be
     * passed as a real color; it too makes the method read the theme. If the theme cannot be
     * resolved, themeColor keeps its last value, starting at 0xDFFFFFFF.
     */
    private void applyColors(int colorArg) {
        // -1 takes the color from the toolbar theme.
        if (colorArg == -1) {
            // A resource id of 0 means the toolbar_theme attribute does not resolve, so themeColor
            // is left as it was.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            themeColor = colorArg;
        }

        // secondaryColor starts equal to themeColor and is replaced only when the toolbar theme
        // can provide its own secondary color.
        secondaryColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Tint the player controls.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        // The play and pause buttons, the title and both time labels use themeColor, while the
        // shuffle and repeat indicators use secondaryColor, which updateShuffleIcon and
        // updateRepeatIcon also use for their off states.
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }
    /**
     * The second argument is passed to the one-argument applyColors, so it becomes themeColor
     * there, and -1 again means read the theme.
     */
    @Override protected final void applyColors(int musicControlsColor, int secondaryColor) {
        if (musicControlsColor != -1) {
            this.musicControlsColor = musicControlsColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.musicControlsColor);
            }
        }

        applyColors(secondaryColor);
    }

    /**
     * Always returns "audio_event", since it lowercases the fixed string "Audio".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Passed to ListNames.getName to build the fallback share message when no other share text is
     * available.
     */
    int lastTrackIndex = -1;

    /**
     * Remember which sound type (menu group 1, 2 or 3) and which track a permission flow is for,
     * across dialogs and system callbacks; -1 in both means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Read again on every onStart, so a player-type change made in preferences applies on the next
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is kept, so showToast replaces the text of the message on screen instead of
     * queuing a new one.
     */
    private Toast toast = null;

    /**
     * Set when a refresh starts before the menu item exists; onCreateOptionsMenu checks it, and
     * startRefreshing and stopRefreshing clear it.
     */
    private boolean startProgressWhenReady;

    /**
     * 0xDF is an alpha of 223 out of 255, so the defaults are slightly translucent white until
     * applyColors replaces them.
     */
    private int themeColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Each step here has its own guard, so calling onStart again after onStop sets everything up a
     * second time and no step runs twice in one start.
     */
    @Override protected void onStart() {
        super.onStart();

        // Get the current player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first is still waiting; onStop clears
            // it together with serviceBound after unbinding.
            bindRequested = true;
            // PLAYER_TYPE 0 is the value sent with every start and play intent in this class.
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running; the binder
            // arrives later in playerConnection.onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // A null field means no receiver is registered; onStop unregisters each receiver and sets
        // its field back to null, so each start registers exactly one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts that follow
        // setTrackAsSound.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives every answer from the playlist manager: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the empty "no track" state; onServiceConnected
        // calls it again once the binder arrives.
        updatePlayerUi();
    }

    /**
     * Runs only when a stopped activity comes back, not on first creation, and only expandable
     * playlists are re-read here.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED starts a new expansion and SAVED reloads the saved file with the 24-hour
            // limit; any other status is ignored here.
            PlaylistStatus status = Audio39309_PlaylistManager.getStatus(this);
            // If playlist is expanded, update the list.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // 24 hours.
                loadPlaylist(maxAge);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position and playback state are written on every pause, so refreshList can
     * restore the scroll position next time.
     */
    @Override protected void onPause() {
        super.onPause();

        savePlaybackState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it back to true when
        // the activity is kept across a configuration change.
        retained = false;
    }
    @Override public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown mirrors onStart: the playlist is saved, the sync task cancelled, the service
     * unbound and every receiver unregistered.
     */
    @Override protected void onStop() {
        super.onStop();

        // Skips the save while the manager is still saving or expanding, so two requests do not
        // run on the same file at once.
        if (playlistExpandable && !Audio39309_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background loop; doInBackground also checks isCancelled
        // on every track.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again; audioService itself is kept
            // until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and updatePlayerUi look them up again; a
        // null trackTitleView also makes updatePlayerUi refresh the title text.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears startProgressWhenReady, so a stopped screen shows
        // no refresh in progress.
        stopRefreshing();
    }

    /**
     * The info task is cancelled first, so its callback finds neither a task nor an item to work
     * on.
     */
    @Override protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Dropping the service reference makes every later audioService check in this class fail.
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that this instance is being kept for a configuration change; the flag lasts only until
     * the next onPause.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate; a missing pendingItem means no lookup was
     * running.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the list position and, when a playlist exists, its playback state and current index
     * into this activity's own preferences, which are separate from the file used by getPrefs.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example in an empty list or when
            // one row is taller than the screen; that case is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        // Stored by enum name, so any reader has to parse it with valueOf on the
                        // same enum.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The menu is built from flags set in onCreate: share is kept only when shareMenuAllowed, and
     * refresh only when needRefresh.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its own icon instead of sitting in the
        // overflow menu.
        if (shareMenuAllowed) {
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

        // Keeps a reference to the refresh item for startRefreshing and stopRefreshing, and turns
        // on the indicator a refresh asked for before the menu existed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the base class's createOptionsMenu, which gets the same inflater
        // and menu.
        return super.createOptionsMenu(inflater, menu);
    }
    /**
     * Ticks the radio entries from the stored modes every time the menu opens, so they match what
     * was last chosen.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                //check the appropriate item for the current shuffle mode
                MenuItem item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // ONE_TRACK and ALL_TRACKS map to their own entries; OFF and any other mode tick
        // repeat_mode_off.
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu sub = modeItem.getSubMenu();
            if (sub != null) {
                //check the appropriate item for the current repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                // itemId starts as repeat_mode_off, so only ONE_TRACK and ALL_TRACKS need a case.
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result; the answer comes back as PLAYLIST_EXPANDED or ERROR through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to expand the playlist; it broadcasts the result.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39309_PlaylistManager.class);

        // The manager is handed a playlist with this path and the current modes before the service
        // starts, so the expansion begins from them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39309/playlist_341749_214224_39309";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39309_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource ids name the parallel arrays the manager expands: files, titles,
        // descriptions and track types.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39309_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39309_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39309_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39309_track_types);

        // The same file name is used by loadPlaylist, savePlaylist and the reload intent built in
        // the PLAY_NOW branch.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39309_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist itself.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh indicator until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // stopRefreshing.
        startRefreshing();
    }

    /**
     * Binds the current playlist to the list, scrolls back to the saved position and then carries
     * out any pending auto-play.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created only once; later calls swap the playlist into the existing
        // adapter, so the list view keeps its adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio39309
                )
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is the first fully visible row saved by savePlaybackState, with 0 when nothing
        // was saved.
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        // Auto-play needs both the playlist and a bound service; otherwise the pending request
        // waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            // A pending track from the intent wins over the plain auto-play flag, and the flag is
            // cleared in both branches.
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist; for example, a service paused on this same playlist is left alone, yet
                // the request is still dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                // Cleared whether or not a track was played, so a request is tried only once.
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Row clicks arrive here with the track's position in the adapter.
     */
    @Override public final void onItemClick(int trackIndex) {
        // A negative position means no valid row, so the click is ignored.
        if (trackIndex < 0) {
            return;
        }

        // Play the selected item.
        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio39309_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39309");
    }
    /**
     * Moves the playlist cursor, hands the playlist to the service and sends it a play intent for
     * the track, binding first if needed.
     */
    private void playTrack(int trackIndex) {
        // The cursor moves even when nothing is sent to the service further down, so the list can
        // show the new selection.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track is looked up through the adapter, so a missing adapter, a missing row or an
        // unbound service means no play intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        // The service receives this playlist object, its retry count is reset and auto-resume is
        // switched off before the play command arrives.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Create the play audio Intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service gets the track by its index in the playlist just handed to it.
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);

            // Send the play audio intent.
            startService(intent);

            // A null trackTitleView makes updatePlayerUi take the service's now-playing text again
            // instead of keeping the old title.
            trackTitleView = null;

            // If the service is not bound, the play intent is reused for the bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; this is a different file
     * from the one savePlaybackState writes through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, saves
     * it under REPEAT_MODE and shows the message if it is not empty; the menu passes null, so only
     * button presses show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announceStr) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        //update indicator
        updateRepeatIcon(mode);

        //save as preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announceStr != null && announceStr.length() > 0) {
            showToast(announceStr);
        }
    }
    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, then updates
     * the icon, saves the mode under PLAYLIST_MODE and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announceStr) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local playlist every time it is selected; SEQUENTIAL
            // only changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist object, so the mode is set on that object as well.
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is reshuffled only when hasSameOrder says its order
                    // differs from the local playlist's; with no local playlist it is always
                    // reshuffled.
                    if (!playerPlaylist.hasSameOrder(playlist)) {
                        playerPlaylist.shuffle();
                    }
                }
                else {
                    playerPlaylist.shuffle();
                }
            }
        }

        //update indicator
        updateShuffleIcon(mode);

        //save as preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (announceStr != null && announceStr.length() > 0) {
            showToast(announceStr);
        }
    }
    /**
     * Reads the saved repeat mode, falling back to OFF. Because getString returns the OFF name
     * when the key is absent, mode is non-null whenever the preferences exist, so the playlist and
     * service fallbacks run only if getPrefs returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum names are what setRepeatMode writes, so valueOf turns the stored string back
            // into the constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Menu actions; handled decides whether the base class also gets the item.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This action always shows the no_current_track message and moves nothing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshList can return to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio39309_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39309");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Stopping is sent as a start intent with the service's own stop action, and only when
            // the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null
                );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null
                );
                break;
            // The three repeat entries take effect only once a playlist exists; without one, the
            // item goes to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null
                    );

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null
                    );

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        null
                    );

                    handled = true;
                }
                break;
            // The share text is chosen in order: the service's now-playing text plus a remote
            // track's address, then the local current item, then a fallback name.
            case R.id.share: {
                // Show the Android Share UI.
                String shareMessage = "";
                // The no_track placeholder text is never shared as if it were a title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    // Add the track's address when it is a remote item.
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The address is added only for remote items, with a space after any title
                    // text, for example "<listening text> <uri>".
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track but the local playlist has a current
                    // index.
                    shareMessage = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message at this point means neither branch found anything to share.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                }

                // ACTION_SEND with plain text lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; most UI and broadcast updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * True when the resource tracks have to be expanded by the playlist manager; it decides
     * whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 when no specific track is pending.
     */
    private boolean autoPlayPending;

    /**
     * Used to keep ringtone options away from devices that cannot ring.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // Only PHONE_TYPE_NONE counts as no phone service; a missing TelephonyManager leaves
            // the answer true.
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * Builds a row's context menu. Each entry uses the action as its group id and the row position
     * as its item id, which is how onContextItemSelected gets both back.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Positions outside the playlist get an empty menu.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track-info entry is added only when the row's item exists.
                menu.add(MENUGROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With the values these flags have at declaration, only the track-info and share
            // entries are added.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENUGROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENUGROUP_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENUGROUP_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENUGROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group id, with the item id used as the track index.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id holds the track position set by onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        // -1 cannot be a row position here, so such items go straight to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Saves the track in pendingItem and opens the progress dialog; onPrepareDialog starts
            // the lookup, and its result opens the info dialog.
            case MENUGROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Kept in a field, not a local variable, so onSaveInstanceState can carry
                        // it through recreation.
                        pendingItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // The permission chain runs write-settings first, then storage, and ends in
            // setTrackAsSound.
            case MENUGROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // When system settings can already be written, the flow goes straight to the
                    // storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(MENUGROUP_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(MENUGROUP_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENUGROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENUGROUP_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(MENUGROUP_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case MENUGROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENUGROUP_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(MENUGROUP_ALARM, trackIndex);
                    }
                }
                break;
            // Shares one track's text; a missing item or a missing playlist shows an error
            // instead.
            case MENUGROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareMessage = getNowPlayingText(audioItem);

                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
            // Starts a download that plays the track when it finishes. The play request is wrapped
            // in a PendingIntent and handed to the cache service, or sent to it as an intent when
            // the service is not bound.
            case MENUGROUP_PLAY_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and items that cannot be downloaded are skipped with no
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download the audio track and play it when downloaded.
                        int requestCode = IdGenerator.next();

                        // The playlist id and title travel in the play intent, so the service can
                        // check which playlist and track it is meant to play.
                        Playlist playlistPlay = playlist;
                        String trackTitle = audioItem.title;

                        // The same TRACK_INDEX and PLAYER_TYPE extras that playTrack and onClick
                        // send are used here.
                        Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (playlistPlay != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlistPlay.id);
                        }
                        // The manager's action prefix and a PendingIntent for reloading the
                        // playlist file let the service reload this playlist itself.
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39309_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", trackTitle);
                        }

                        // The reload intent names the same JSON file that loadPlaylist and
                        // savePlaylist use.
                        Intent loadIntent = Audio39309_PlaylistManager.createLoadIntent(this, "Audio39309_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0
                            )
                        );

                        // Each PendingIntent gets a fresh request code from IdGenerator.next,
                        // because Android returns an existing PendingIntent when the request code
                        // and intent match, which would otherwise mix up the extras of different
                        // tracks.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode,
                            playIntent,
                            0
                        );
                        if (pendingIntent != null) {
                            // The bound service is called directly; the intent below is the
                            // fallback when no binding exists.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // Fall back to using an intent.
                                Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // AUTOPLAY true together with AUTOPLAY_INTENT asks the cache
                                // service to fire the play request once the file is downloaded.
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio39309_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39309");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads the track without playing it; AUTOPLAY is false on the intent route.
            case MENUGROUP_PLAY_IN_ORDER:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download the audio track without playing it.
                        if (cacheService != null) {
                            // Same downloadable and non-live checks as the play-now branch.
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            // Fall back to using an intent.
                            Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case MENUGROUP_STOP_DOWNLOADING:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent to the cache service.
            case MENUGROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            // Fall back to using an intent.
                            Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case MENUGROUP_PLAY:
                playTrack(trackIndex);

                getEventName();
                getString(R.string.Audio39309_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39309");
                break;
            case MENUGROUP_RESUME:
                playTrack(trackIndex);

                getEventName();
                getString(R.string.Audio39309_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39309");
                break;
            // Pause and stop act only when the chosen row is the service's current track in this
            // same playlist, so another track is never paused by mistake.
            case MENUGROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    // Resetting the retry count and turning auto-resume off keeps the service from
                    // starting the track again by itself after this command.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENUGROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds a track to the start. The playing track is also sought to 0; for any other
            // track only its stored cache progress is reset.
            case MENUGROUP_REPLAY:
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    // Only the service's current track in this playlist can be sought in the
                    // player itself.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        restart = true;
                    }
                    else if (cacheService != null) {
                        // Without a bound cache service there is nothing to reset for other
                        // tracks, and restart stays false.
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        restart = true;
                    }

                    // The list is redrawn so the row shows the reset progress.
                    if (restart) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Context-menu group ids. Groups 1, 2 and 3 also serve as permission request codes and as
     * pendingRequestType values, so they must stay distinct from each other and from the settings
     * request code 50.
     */
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    private static final int MENUGROUP_PLAY_NOW = 11;
    private static final int MENUGROUP_PLAY_IN_ORDER = 12;
    private static final int MENUGROUP_STOP_DOWNLOADING = 13;
    private static final int MENUGROUP_PLAY = 14;
    private static final int MENUGROUP_RESUME = 15;
    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_REPLAY = 18;
    private static final int MENUGROUP_DELETE_FILE = 19;

    /**
     * Storage step of the sound-setting chain. The request is recorded first, then the permission
     * is asked for, with an explanation when Android asks for one; if it is already granted, the
     * sound is set at once.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        // Recorded before any dialog so later callbacks can find the track again.
        pendingRequestType = permissionType;
        pendingRequestTrack = trackIndex;

        // Without an explanation dialog, the request goes straight to requestPermissions with the
        // menu group as its request code, and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // Positive asks the system for the permission using the recorded type as
                        // the request code; negative and any other button end the flow.
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Show the permission request.
                                    ActivityCompat.requestPermissions(Audio39309.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the explanation by back or by tapping outside also clears the
                        // pending request.
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    }
                );
            }
            else {
                // Request the permission without a rationale.
                // Callback is in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else {
            // Permission was already granted, so set the sound now.
            switch (permissionType) {
                // Groups 1, 2 and 3 map onto the RingtoneManager types; any other value sets
                // nothing.
                case MENUGROUP_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENUGROUP_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENUGROUP_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use, so a later system callback cannot repeat the action.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The request code is the menu group passed to requestPermissions; only the first result is
     * checked, since exactly one permission is asked for.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENUGROUP_RINGTONE:
                // Granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENUGROUP_NOTIFICATION:
                // Granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENUGROUP_ALARM:
                // Granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed on to the base class and denials.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Write-settings step: the request is recorded, and after an explanation the system settings
     * screen is opened for this app.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        // Save the request.
        pendingRequestType = permissionType;
        pendingRequestTrack = trackIndex;

        // Show dialog explaining permissions.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                // The result of the settings screen arrives in onActivityResult under request code
                // 50.
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The write settings permission is granted on the system settings screen.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this one app instead of
                            // a list of apps.
                            intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            }
        );
    }

    /**
     * Before API 23 (M) this permission is granted at install time, so there is nothing to check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request 50 is the write-settings screen, which reports nothing useful in resultCode, so the
     * permission is checked again directly.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Once granted, the recorded request moves on to the storage step; if it is still
                // denied, the request is dropped.
                if (canWriteSettings()) {
                    // Granted.
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        requestStoragePermission(pendingRequestType, pendingRequestTrack);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog lifecycle; the progress dialog
     * starts the lookup and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The info dialog's inflated view; it is set only when that dialog is created and is read for
     * the scroll offset on save.
     */
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up, set while a lookup runs and cleared when it ends or
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so cancelling the dialog or onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * volatile so a write made on any thread is seen by the next read; it is compared against item
     * URIs by isNewInvalidUrl and survives recreation.
     */
    volatile String lastInvalidUrl;

    /**
     * True while the info dialog is meant to be visible; its buttons clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Called from the lookup task's listener with stream metadata; it fills the dialog fields and
     * shows the info dialog. The work is posted to handler, which was created on the main thread,
     * so it can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared straight away so a cancel arriving afterward finds no task to stop.
        infoTask = null;
        pendingItem = null;

        // The dialog and its fields are changed only inside the posted runnable, never on the
        // caller's thread.
        if (handler != null) {
            handler.post(new Runnable() { @Override public void run() {
                removeDialog(DIALOG_PROGRESS);

                String lineSep = System.getProperty("line.separator");

                // The empty metadata object is checked by identity, so only a real result adds the
                // song title and listener statistics.
                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Five lines: online or offline (any non-zero status counts as online),
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                        getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Stream lookups never give artist, album or year, so those sections are hidden by
                // onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                // Set before showDialog so onPrepareDialog fills in the views.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                // The analytics label depends on whether the URI differs from lastInvalidUrl.
                if (isNewInvalidUrl(item.uri)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                }
                else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }});
        }
    }
    /**
     * A null URL gives false; while lastInvalidUrl is null, any non-null URL gives true.
     */
    private boolean isNewInvalidUrl(String url) {
        // Return true if it isn't the known bad HTML page.
        return url != null && !url.equals(lastInvalidUrl);
    }

    /**
     * Creates the two dialogs once; showDialog reuses them, and onPrepareDialog refreshes their
     * contents each time they are shown.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing by OK or by cancel clears showingTrackInfo, so recreation does
                        // not reopen the dialog.
                        @Override public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS:
                {
                    // Indeterminate, since the lookup reports no progress.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Allow the dialog to be canceled.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling stops a running lookup and removes the dialog; with no task
                        // running, cancelling does nothing here.
                        @Override public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
     * lookup for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while the dialog is meant to be shown and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream statistics, description)
                    // shows its heading, divider and text together when its text is not empty, and
                    // hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistView != null) { artistView.setVisibility(View.GONE); }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumView != null) { albumView.setVisibility(View.GONE); }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearView != null) { yearView.setVisibility(View.GONE); }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout; scrolling at once
                            // would hit a view that has no height yet.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Copied to a final local so the callbacks below can capture it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get stream metadata; files and assets get tag metadata.
                    if (item.type.isLiveStream()) {
                        // For a stream whose URL is lastInvalidUrl no lookup runs, and the info is
                        // shown at once without statistics.
                        if (isNewInvalidUrl(item.uri)) {
                            // Keep the item so the dialog and its task survive orientation changes.
                            pendingItem = item;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override public void onTrackInfo(final ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                                @Override public void onError(String errorMessage, int code) {
                                    if (handler != null) {
                                        handler.post(new Runnable() { @Override public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }});
                                    }
                                }
                            };

                            // The task is stored in infoTask before execute, so cancelling the
                            // dialog can always reach it.
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio39309$16(this, item));
                            infoTask = streamTask;

                            // Start the task.
                            streamTask.execute(new String[] { item.uri });
                        }
                        else {
                            // Show the info without the shoutcast metadata, since it is not available.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // Keep the item so the dialog and its task survive orientation changes.
                        pendingItem = item;

                        // The listener finishes on the main thread: it clears the task state,
                        // takes the metadata title if it is not empty and otherwise the item's
                        // title, and opens the info dialog.
                        MetadataListener callback = new MetadataListener() {
                            @Override public void onMetadataLoaded(final TrackMetadata info) {
                                if (handler != null) {
                                    handler.post(new Runnable() { @Override public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        infoTask = null;
                                        pendingItem = null;

                                        // A null or empty metadata title falls back to the
                                        // playlist title, so the dialog always has some title
                                        // text.
                                        if (info != null && info.title != null && info.title.length() > 0) {
                                            trackInfoTitle = info.title;
                                        }
                                        else {
                                            trackInfoTitle = item.title;
                                        }
                                        // Null metadata gives empty artist, album and year, which
                                        // hides those sections.
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }});
                                }
                            }

                            public void infoError(String errorMessage) {
                                if (handler != null) {
                                    handler.post(new Runnable() { @Override public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }});
                                }
                            }
                        };

                        // Bundled assets are read through an AssetFileDescriptor; other items go
                        // to FileInfoTask by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String filePath = fileName;
                                // A non-empty playlist folder is put in front of the asset name;
                                // for example folder "audio" and uri "a.mp3" give "audio/a.mp3",
                                // while a null or empty folder leaves "a.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    filePath = folderName + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing, and that is
                                // handled in the catch block below.
                                AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[] { descriptor });
                            }
                            catch (IOException ex) {
                                // On failure the lookup state is cleared and the dialog is removed
                                // through the posted runnable, so the progress dialog does not
                                // stay up.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio39309$18(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset items are looked up by their URI string.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // With no item to look up, the dialog is dismissed through the handler and the
                    // failure is sent to analytics.
                    if (handler != null) {
                        handler.post(new Audio39309$19(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks storage, the playlist, the index, the track type and phone service in that order,
     * then hands the item to SetRingtoneService; each failed check shows its own message.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Check if external storage is available, and if it is, try to save the item.
        String state = Environment.getExternalStorageState();
        // Anything other than MEDIA_MOUNTED, including mounted read-only, counts as no storage.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which shows the "could not get item" message.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A ringtone can only be set on a device with phone service.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the sound type go to the service;
                            // its answer comes back as RINGTONE_SET or ERROR to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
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
                getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }
    /**
     * Gives the localized name for a RingtoneManager type in user messages.
     */
    private String getTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid; every caller in this class
                // passes one of them.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Which context-menu entries appear; the three sound options are off and both share options
     * are on as declared.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Builds the share text for a track: its title with any album, artist and year in parentheses,
     * then the address if the item is remote, all wrapped in the listening_to string. With no
     * title, the address alone is used; a null item wraps an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemMessage = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                itemMessage = trackTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean validAlbum = false;
                boolean validArtist = false;
                boolean validYear = false;
                if (album != null && album.length() > 0) {
                    validAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    validArtist = true;
                }
                if (year != null && year.length() > 0) {
                    validYear = true;
                }
                // The parenthesis joins whatever is present with commas: album "A" and year "Y"
                // without an artist give "T (A, Y)", and artist "R" alone gives "T (R)".
                if (validAlbum || validArtist || validYear) {
                    itemMessage += " ";
                    itemMessage += "(";
                    if (validAlbum) {
                        itemMessage += album;
                        if (validArtist) {
                            itemMessage += ", " + artist;
                        }
                        if (validYear) {
                            itemMessage += ", " + year;
                        }
                    }
                    else if (validArtist) {
                        itemMessage += artist;
                        if (validYear) {
                            itemMessage += ", " + year;
                        }
                    }
                    else if (validYear) {
                        itemMessage += year;
                    }
                    itemMessage += ")";
                }
                // Only remote items add their address; local files and assets do not.
                if (item.isRemote()) {
                    if (itemMessage.length() > 0) {
                        itemMessage += " ";
                    }
                    itemMessage += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                itemMessage = item.uri;
            }
        }
        // The result is always wrapped in listening_to, even when itemMessage is empty.
        String shareMessage = getString(R.string.listening_to, itemMessage);
        return shareMessage;
    }

    /**
     * Player buttons. Play, pause and stop become service intents; previous and next go to the
     * service only while it plays this playlist and otherwise just move the local cursor; shuffle
     * and repeat step through their modes.
     */
    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play needs a bound service; it hands over the playlist and plays its current index, or 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // Create the play audio Intent.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Unlike playTrack, auto-resume is not changed here.
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                // Send the play audio intent.
                startService(intent);

                getEventName();
                getString(R.string.Audio39309_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39309");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, it chooses the previous track itself.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Outside playback only the local cursor moves, and the list is redrawn so the
                    // new current row shows.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            //cycle to the next shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast reports the new state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (id == R.id.indicator_repeat) {
            //cycle to the next repeat mode
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for
            // each step.
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The refresh menu item, present only when needRefresh kept it in the menu; null otherwise.
     */
    private MenuItem refreshItem;
    private boolean needRefresh;

    /**
     * Shows the refresh indicator by expanding the item's action view, or records the request
     * until the menu exists.
     */
    private void startRefreshing() {
        // If the refresh menu item isn't available yet, onCreateOptionsMenu starts the progress later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clears startProgressWhenReady even without a menu item, so a later menu does not start an
     * indicator that is no longer wanted.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looked up lazily and cached by onCreate and setPlayButtonsVisible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Brings the seek bar, times, title and buttons in line with the service; with no seek bar in
     * the layout nothing is updated.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service playing another playlist, the controls show an empty
            // stopped state and the rows are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // The seek bar's range is the track duration, and positions are set on the same scale.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Update the track title.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // The title is replaced only when no title view is cached, no text was set, or
                    // the placeholder is showing, so an error message set by a broadcast is kept.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the current track position and the elapsed time.
                int currentPosition = audioService.getPosition();
                // -1 means the position is unknown, which shows as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int trackDuration = audioService.getDuration();
                if (trackDuration != -1) {
                    setTotalTime(TimeFormatter.format(trackDuration));
                }
                else {
                    setTotalTime("0:00");
                }

                // Starts the once-a-second position refresh only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; progress set by code has fromUser false and is
                    // ignored.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Shows the pause button while playing and the play button otherwise.
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Moves the seek bar and elapsed time once per second and posts itself again only while the
     * service is playing, so the chain stops on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() { @Override public void run() {
        if (audioService != null && seekBar != null) {
            int currentPosition = audioService.getPosition();
            // An unknown position (-1) is passed to setProgress, which limits it to the bar's
            // lower bound, and the time shows 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);

                // Update the current position.
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            // Update progress every second.
            if (audioService.isPlaying()) {
                // A missing service or seek bar also ends the chain, because the repost is inside
                // that check.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }};

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { @Override public void run() {
        if (currentTimeView != null) {
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Alternates on every tick, so the time label is visible on one tick and hidden on the
            // next.
            blinkOn = !blinkOn;
        }
    }});

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void setPlayButtonsVisible(boolean playing) {
        // A service playing another playlist still shows play here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shuffle on only retints the current drawable with themeColor; sequential resets the drawable
     * and uses secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Any mode other than SHUFFLE is shown as sequential.
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share one drawable and differ
     * only in tint, themeColor against secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // Any unknown mode is shown as OFF.
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created once with empty text and reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void replacePlaylistState(Playlist newPlaylist) {
        // With no bound service or no new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.sync runs before the comparison below.
                Playlist.sync();
                // When the service's playlist differs from the old local one, the new playlist is
                // handed over only if it is the same playlist, and the service's current track is
                // carried into it.
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding some other playlist keeps it untouched, and the method
                    // returns early.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when it still points at the track the
                    // service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched for in the new playlist, first as an
                    // item and then by URI, and -1 means it was not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the adapter shows the right play state
                // for the track.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Turns the playback service's local broadcasts into UI updates while the service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so this screen does not show
            // another screen's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an exact PlaybackState name; valueOf throws on anything
                // else.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // While preparing, the buttons show pause, the position resets and blinking
                    // stops.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full refresh, which also starts the progress runnable.
                    case Playing:
                        updatePlayerUi();

                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        setPlayButtonsVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again here.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // A real title is cleared to empty on stop, while the no_track placeholder
                        // is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each one shows its play state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; while stopped, new text is blanked if a
                // real title was showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes on the same millisecond scale as the seek bar, and 0 is
                    // used if the extra is missing.
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update the current position.
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles the playlist manager's answers: it adopts a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded, and stops the refresh indicator on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist current;
            boolean isSamePlaylist;
            // A loaded playlist replaces the local one, gets the saved modes and is written back
            // through savePlaylist.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isSamePlaylist = true;
                // Worked out against the old local playlist before it is replaced; false whenever
                // the service is missing, so the audioService calls under isSamePlaylist below
                // never see a null service.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSamePlaylist = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager keeps the loaded playlist in a static field, which is where it is
                // read from.
                current = Audio39309_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after playlist is replaced, because replacePlaylistState compares
                    // the service's playlist with the new local one.
                    replacePlaylistState(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist now carries the modes set just above, and saving writes
                    // them to the file.
                    savePlaylist();

                    // When the service was on the old copy of this playlist, or had none, it gets
                    // the new object.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();

                    // Keep blinking if playback is paused.
                    if (audioService != null) {
                        // Blinking restarts when the adopted playlist is paused in the service.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build it again.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without a save, because expansion was
                // requested with SAVE_AFTER_EXPANDING.
                isSamePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSamePlaylist = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                current = Audio39309_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylistState(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the indicator even when the manager had no playlist to give.
                stopRefreshing();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
                // needs handling here.
                String statusStr = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Load and save errors change nothing on screen.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Background pass that brings each track's cache entry in line with the files on disk and the
     * player's state, then redraws the list on the main thread if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio39309 activity;

        @Override protected final void onCancelled() {}

        /**
         * Returns true when at least one cache entry was changed, which tells onPostExecute to
         * redraw the list.
         */
        @Override protected final Object doInBackground(Object[] args) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoReload = CacheSettings.isAutoDownloadEnabled();

                // Bring the cache state of every track in line with the player state.
                AudioItem currentItem = null;
                String currentUri;
                boolean isRefreshing;
                boolean isTrueCurrent;
                // With a bound player, the states of playing and stale tracks are also corrected;
                // without one, only the files are checked.
                if (activity.audioService != null) {
                    // Only when the player holds this playlist can its current item match a row;
                    // otherwise a placeholder item is compared instead.
                    isTrueCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = isTrueCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            currentUri = item.uri;
                            isRefreshing = item.isSameAs(currentItem);

                            // Untracked URIs have no cache entry and are skipped.
                            if (activity.cacheService.isTracked(currentUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(currentUri);
                                // A cached flag whose file is missing is cleared; with auto-cache
                                // off the file is not checked, so the flag is cleared as well.
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    // The file path comes from the cache service and the stored
                                    // file name; an empty file name counts as not cached.
                                    if (autoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        // Does the file really exist?
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setFlag(currentUri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the cached flag is settled either
                                    // way: an existing file sets the flag, otherwise the state
                                    // drops to NONE.
                                    boolean isCached = false;
                                    if (autoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        // Does the file really exist?
                                        isCached = file.exists();
                                    }
                                    if (isCached) {
                                        activity.cacheService.setFlag(currentUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                // The state is read from the entry as it was fetched above, before
                                // any of the changes made in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when auto-download is on,
                                // and never for live streams.
                                if (autoReload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A track marked PLAYING or STREAMING that is not the player's
                                    // current track is set back to STOPPED.
                                    if (!isTrueCurrent || !isRefreshing) {
                                        // It claims to be playing when it isn't.
                                        activity.cacheService.setStatus(currentUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current track is given STREAMING, PLAYING or PAUSED to match the
                            // player.
                            if (isTrueCurrent && isRefreshing) {
                                // Show the player's state on the current track.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(currentUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(currentUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(currentUri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    // A current track that is neither playing nor paused is left
                                    // as it is and does not ask for a redraw.
                                    continue;
                                }
                                refresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the file checks run, and the playing states are left
                    // as they are.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            currentUri = item.uri;

                            if (activity.cacheService.isTracked(currentUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(currentUri);
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (autoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        // Does the file really exist?
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setFlag(currentUri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (autoCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        // Does the file really exist?
                                        isCached = file.exists();
                                    }
                                    if (isCached) {
                                        activity.cacheService.setFlag(currentUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService _cacheService = activity.cacheService;
            }
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(refresh);
        }

        /**
         * Runs on the main thread, so it may touch the adapter.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean)result;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && needsRefresh && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.action.LOAD", null, this, Audio39309_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39309_playlist.json");
        // The age limit in milliseconds is passed as is; onCreate sends 24 hours or 0, and
        // onRestart sends 24 hours.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Asks the manager to write the current playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.action.SAVE", null, this, Audio39309_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39309_playlist.json");
        // The playlist manager saves the playlist set here.
        Audio39309_PlaylistManager.setCurrentPlaylist(playlist);
        // The static hand-over above must come before startService, so the manager finds this
        // playlist when the save runs.
        startService(intent);
    }

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; bindRequested
     * covers the wait between bindService and connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Receives the playback service binder, then shows the player state, chooses a shared playlist
     * object and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef gives the service instance; a null from get() leaves
            // audioService null, and the checks that follow allow for that.
            ServiceBinder binder = (ServiceBinder)service;
            // Set before updatePlayerUi so the refresh sees the connected service.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            // Restarts blinking for a playlist that was already paused when this screen connected.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the elapsed time while paused.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Both sides must end up on the same playlist object so cursor and mode changes are
            // seen by both.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the local playlist; a
                // different non-empty playlist in the service is left alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Use the service's copy when it holds the same playlist.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // The service's copy replaces the local one and goes into the adapter, so
                        // the list shows the service's cursor.
                        playlist = currentPlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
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

                // Now play the track if requested.
                if (pendingAutoPlayTrack >= 0) {
                    // Unlike refreshList, the pending track plays here without checking whether
                    // the service is stopped or paused.
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the saved modes now that the service can also report
            // them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only the flag is cleared; audioService stays set until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Receives the cache service binder; the cache service is then told to use the file names
        // given below.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // changeFile runs before mergeAndDelete, with the shared cache file name first and
            // this screen's file name second.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39309_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    /**
     * The screen's playlist; it may be replaced by the service's object in onServiceConnected or
     * by the manager's object in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private MetadataLoader cacheTask;
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    private int lastRotation = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService cacheService;
    // Track to play once the service and playlist are ready; -1 for none.
    private int pendingAutoPlayTrack = -1;

    /**
     * True while this instance is being kept for a configuration change.
     */
    private boolean retained;

    protected RecyclerView playlistView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each of these setters looks up its view only once and caches it; a missing view is ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Stores the text in statusText even when no view exists, so it is saved in instance state and
     * used by the title checks.
     */
    private void setTrackTitle(String text) {
        // statusText is what the broadcast handlers and updatePlayerUi compare with the no_track
        // placeholder.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private TextView trackTitleView;
    private SeekBar seekBar;
    private String statusText;
    // Stop blinking and leave the elapsed time visible.
    private void stopBlinking() {
        // Nothing happens until setCurrentTime has cached currentTimeView, and the label is left
        // visible when blinking stops.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty and without a call to super, so leaving the app runs no code here.
     */
    @Override protected void onUserLeaveHint() {}
}
