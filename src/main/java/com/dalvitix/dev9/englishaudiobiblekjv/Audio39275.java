/*
 * Shows one playlist of audio tracks above a bar of player controls and drives playback by sending
 * action intents to AudioService, which is bound in onStart and unbound in onStop. A fixed
 * playlist is built directly from string-array resources. An expandable one is loaded, expanded
 * and saved by Audio39275_PlaylistManager, which hands the result back through a static field and
 * a local broadcast. AudioServiceReceiver copies player state onto the controls, but only while
 * the service plays this screen's playlist. Shuffle and repeat modes persist in shared
 * preferences, and the track-info dialog and refresh-spinner flags survive recreation through the
 * saved bundle.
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

/**
 * Row clicks and context-menu requests come from PlaylistAdapter through the two listener
 * interfaces. Clicks on the control buttons arrive through onClick, which tells the buttons apart
 * by view id.
 */
public class Audio39275 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean sEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity, including instances
     * recreated after rotation. isHelperEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled()
    {
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39275_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // The layout must provide R.id.recycler, because onCreate calls setHasFixedSize on the
        // lookup result without a null check. The other ids (the music_controls stub, play, pause,
        // seekbar, the time labels) are always looked up with null checks, so a layout that lacks
        // them just lacks those controls.
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field also works as a registered flag. onStart registers a receiver only when
     * its field is null, and onStop unregisters it and sets the field back to null, so a
     * start/stop pair never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop. The loop in doInBackground and onPostExecute both check
     * isCancelled, so a cancelled pass stops early and does not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the framework asks for a retained object during a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be obtained here, before onStart registers the three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39275_activity_title);

        {
            // The control bar lives in a ViewStub, and inflating the stub swaps in the
            // music_controls layout. With NO_ID as the inflated id, the inflated root keeps the id
            // declared in its own layout.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                View view = stub.inflate();
                if (view == null)
                    stub.setVisibility(View.GONE);
            }

            // Play and pause are cached in fields because setPlayingState toggles their visibility
            // often. The null checks keep any reference already held. Both buttons, like the four
            // below, route to onClick.
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setOnClickListener(this);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setOnClickListener(this);

            ImageButton button = (ImageButton) findViewById(R.id.prev);
            if (button != null)
                button.setOnClickListener(this);
            button = (ImageButton) findViewById(R.id.next);
            if (button != null)
                button.setOnClickListener(this);
            button = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (button != null)
                button.setOnClickListener(this);
            button = (ImageButton) findViewById(R.id.indicator_repeat);
            if (button != null)
                button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip a full relayout of itself when only the
        // adapter's contents change. That happens on each notifyDataSetChanged sent from the
        // receivers and the menu handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the restored state was showing the track-info dialog or was still waiting on a
        // lookup. In that case an expandable playlist is loaded with a max age of 0 instead of one
        // day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState. A missing key yields
            // null, false, or the stated default of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
            // A pending item means a lookup was running when the old instance went away. When the
            // framework restores the managed progress dialog, it prepares the dialog again, and
            // onPrepareDialog restarts the lookup for this item.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle puts it back on screen at once, before the
            // service has reconnected and sent its own text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // This is a spinner requested before the menu existed. onCreateOptionsMenu starts it
            // once the refresh item is there.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // The extras are read only on a fresh launch, so recreation after rotation does not replay
        // the request. An AutoPlayTrack of 3 stays in autoPlayTrack until refreshList or
        // onServiceConnected plays track 3 and resets the field to -1.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, its finished broadcast will deliver the
        // playlist. So nothing is built here, and playlist stays null until that broadcast
        // arrives.
        if (!Audio39275_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track type and file arrays. Only an expandable
            // list goes through the manager, and only then is the refresh menu item kept.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39275_track_types, R.array.Audio39275_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Asks for the saved list with a one-day max age (86,400,000 ms) on a normal
                // start. It asks with 0 when the track-info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                //This playlist is fully loaded and doesn't need to be auto-expanded
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same path literal as expandPlaylist, so both routes build the playlist
                // under one path.
                builder.path = "Audio39275/playlist_341749_214224_39275";
                builder = builder.addTracks(this, R.array.Audio39275_track_files, R.array.Audio39275_track_titles, R.array.Audio39275_track_descriptions, R.array.Audio39275_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The built list is complete for this launch: there is no round trip through the
                // manager, and refreshList shows it at once. On a fresh instance the service field
                // is still null, so refreshList skips auto-play here and onServiceConnected
                // handles it later.
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On recreation both flags came from the bundle. On a fresh start while the manager is
            // busy, they are recomputed here so the refresh action still appears.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39275_track_types, R.array.Audio39275_track_files);

            // If the menu is not built yet, startRefreshAnimation only records the request.
            if (Audio39275_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // A color of -1 takes the tint from the toolbar theme. applyColors may call
        // applyColorTheme again later with an explicit color.
        applyColorTheme(-1);
    }

    /**
     * tintColor is the full-strength tint for active controls and text. dimTintColor is the muted
     * variant used for the shuffle and repeat indicators when their mode is off.
     */
    private int tintColor = 0xDFFFFFFF;
    private int dimTintColor = 0xDFFFFFFF;
    private int controlsBackgroundColor;

    // A color of -1 means: take the tint from the toolbar theme
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
        }
        else
            tintColor = color;

        // The dim tint starts equal to the full tint. Without a toolbar theme, the shuffle and
        // repeat indicators therefore look the same on and off. With a theme, getSecondaryColor
        // derives the muted shade from the tint just chosen.
        dimTintColor = tintColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            Context themeContext = ThemeUtils.getThemedContext(this, theme);
            dimTintColor = ThemeUtils.getSecondaryColor(themeContext, tintColor);
        }

        // Play, pause, prev, next and the three text views get the full tint. Only the shuffle and
        // repeat indicators get the dim one here, and updateShuffleIcon and updateRepeatIcon later
        // raise an active mode to the full tint.
        ImageView iconView = (ImageView) this.findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) this.findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);

        iconView = (ImageView) this.findViewById(R.id.prev);
        if (iconView != null)
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) this.findViewById(R.id.next);
        if (iconView != null)
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (iconView != null)
            iconView.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (iconView != null)
            iconView.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    protected final void applyColors(int controlsColor, int contentColor)
    {
        // A controls color of -1 leaves the bar background unchanged. The content color is passed
        // on as it is, so -1 there also means "take the toolbar theme".
        if (controlsColor != -1)
        {
            controlsBackgroundColor = controlsColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }

        applyColorTheme(contentColor);
    }

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Replaced from PodcastPreferences on each onStart. STREAM is only the value before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first one is still pending. Both flags are
        // reset in onStop after unbinding. The bind intent carries the START action and
        // PLAYER_TYPE 0.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Local broadcasts reach only receivers registered in this process through the same
        // LocalBroadcastManager. This filter covers the service's state, now-playing text,
        // position, track and error actions.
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
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Broadcasts sent while the activity was stopped were missed, so the controls are rebuilt
        // from the service here. audioService is cleared only in onDestroy, so after a stop and
        // restart this call may still read the reference from the earlier binding until
        // onServiceConnected replaces it.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
        // again, a SAVED status reloads with a one-day max age, and any other status leaves the
        // list alone.
        if (playlistExpandable)
        {
            //Reload the dynamic playlist if it's expandable and needs it
            AdManager.refresh();
            PlaylistStatus status = Audio39275_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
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
        // Records the first fully visible row so that refreshList can scroll back to it on the
        // next load.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves first, while the playlist field is still current. The save is skipped when the
        // manager is already saving or expanding, because an expansion is started with
        // SAVE_AFTER_EXPANDING set.
        if (playlistExpandable && !Audio39275_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding does not stop playback that was started with startService. The flags are reset
        // so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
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
        // Clearing these views makes the next refreshPlayerUi look them up again. A null
        // trackTitleView also makes it read the now-playing text from the service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info lookup and drops the item it was for.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // Stops the blink timer so it no longer toggles the time label of an activity that is
        // going away.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is running. On restore, a missing key gives null, which
        // means no lookup is pending.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise no key is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39275_PlaylistManager.class);
        // An empty playlist carrying only the path and the current modes is given to the manager
        // through its static setter before the service starts. The resource ids below tell the
        // manager where to read track files, titles, descriptions and types.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39275/playlist_341749_214224_39275";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio39275_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39275_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39275_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39275_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39275_track_types);
        // Passes SAVE_AFTER_EXPANDING as true. Unlike the LOADED branch, the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39275_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The outcome arrives as a PLAYLIST_EXPANDED broadcast, or as an ERROR broadcast with
        // status ERROR_EXPANDING. Both stop the spinner started below.
        this.startService(intent);
        //Dynamic list expansion in progress; the result is broadcast back to this activity
        startRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once. Later calls only give it the new playlist, which keeps its
        // listeners and the list's current state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39275));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences stores its file under this activity's class name. It holds the row saved
        // by saveListPosition, and a missing value of 0 scrolls to the top on first use.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play runs only when both a playlist and the service exist. Otherwise the request
        // stays pending, and onServiceConnected picks it up.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. If it is paused on this same
                // playlist, nothing restarts. Either way autoPlayTrack is consumed, so a request
                // for track 2 is tried only once.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no explicit track requested, only a pending auto-play starts track 0.
                if (!pendingAutoPlay)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        // Negative indexes are dropped before this play request. The analytics event is sent after
        // it.
        playTrack(index);

        getAnalyticsEvent();
        getString(R.string.Audio39275_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39275");
    }

    private void playTrack(int index)
    {
        // The playlist's cursor moves first, so the service starts from the chosen index when it
        // is given this playlist below, and the adapter can highlight that row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the index is a row position. With no adapter, no
        // item or no service, nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // retryCount is reset to 0 and auto-resume is turned off before each explicit play, as
            // every play path in this class does.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio39275.this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            // Starting the service, not only binding to it, keeps it running after onStop unbinds.
            startService(intent);

            // Dropping the title view forces refreshPlayerUi to fetch the new now-playing text.
            trackTitleView = null;

            // audioService is non-null at this point, so an unbound state means the connection
            // dropped; onServiceDisconnected clears only the flag. Binding again lets
            // onServiceConnected refresh the controls. When still bound, they are refreshed right
            // away.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuAllowed)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only when a refresh action is needed. Holding a reference lets
        // startRefreshAnimation and stopRefreshAnimation animate it, and a spinner requested
        // before the menu existed is started now.
        if (this.needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, so the radio items in the shuffle and repeat
        // submenus always show the stored modes. For example, SHUFFLE checks shuffle_mode_on and
        // ONE_TRACK checks repeat_mode_single.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode presentationMode = getPlaylistMode();
                item = subMenu.findItem(presentationMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode presentationMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (presentationMode)
                {
                    // An unexpected mode falls through to OFF.
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // The scroll position is saved before expanding, so the list comes back at the same
            // row when refreshList runs after the expansion.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio39275_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39275");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }
            // The repeat items need a playlist. Without one, handled is false and the item goes to
            // the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            // The shuffle mode is applied here, and handled is then set to false so the base class
            // also sees the item.
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The share text is built in up to three steps. First come the service's now-playing
            // text and the URI of a remote current track. Failing that, the playlist's current
            // item is used, and failing that, the name ListNames gives for lastTrackIndex. For
            // example, text T with remote URI U gives listening_to formatted with T, then a space
            // and U.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String streamTitle = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared as a title.
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        final String url = currentTrack.uri;
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }

        // Items that were not handled, including those marked unhandled above, go to the base
        // class.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying()
    {
        // True only when the service exists and plays the same playlist as this screen. Most
        // control updates, and the whole service receiver, depend on this check, so playback of
        // another playlist does not drive this screen.
        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                return playlist.isSamePlaylist(currentPlaylist);
            }
        }
        return false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem queuePeek;
        queuePeek = playlist.getItem(position);

        if (queuePeek != null)
        {
            String header = queuePeek.title;
            menu.setHeaderTitle(header);
            // Every entry uses the track position as its item id and the action as its group id.
            // onContextItemSelected reads them back in that form.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // A ringtone needs both its flag and a device with telephony. Notification and alarm
        // sounds need only their flags.
        if (ringtoneAllowed && hasPhone())
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareContextAllowed)
        {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position, as set in onCreateItemContextMenu. An id of -1 goes
        // straight to the base class.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        switch (groupId)
        {
            // The three sound groups share one chain. If system settings cannot be written yet,
            // the user is sent to grant that first and onActivityResult resumes the chain.
            // Otherwise storage permission is checked, and once both are held,
            // playRingtoneOrNotification runs.
            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                }
                break;
            }
            case MENU_GROUP_SHARE:
            {
                if (shareContextAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ListNames.getName(this, this.lastTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                        startActivity(shareIntent);
                }
                break;
            }
            // Only records the item and shows the progress dialog. onPrepareDialog starts the
            // actual lookup, which lets the lookup restart after recreation.
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case MENU_GROUP_STREAM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams qualify. A play intent
                    // for this position is wrapped in a PendingIntent and handed to the cache
                    // download with autoplay set.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Cache the track and start playback once it is ready
                        int autoPlayRequestCode = IdGenerator.next();
                        Intent intent;
                        Playlist autoPlayPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (autoPlayPlaylist != null)
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39275_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        // A second PendingIntent, for the manager's load of
                        // Audio39275_playlist.json, travels as an extra of the play intent.
                        Intent autoLoadIntent = Audio39275_PlaylistManager.createLoadIntent(this, "Audio39275_playlist.json");
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), autoLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);
                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent carrying the same URI, the autoplay flag
                            // and the PendingIntent starts it.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            else
                            {
                                intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio39275_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39275");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Uses the same bound-or-intent fallback as the stream case, with autoplay
                        // off and no play intent.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; this case has no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Play and continue both go through playTrack for this position.
            case MENU_GROUP_PLAY:
            {
                playTrack(position);
                getAnalyticsEvent();
                getString(R.string.Audio39275_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39275");
                break;
            }
            case MENU_GROUP_CONTINUE:
            {
                playTrack(position);
                getAnalyticsEvent();
                getString(R.string.Audio39275_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39275");
                break;
            }
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing. For any other row the entry does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    boolean needRefresh = false;
                    // The current track is also rewound in the player. Any other track only has
                    // its stored progress reset to 0, which needs the cache service. The adapter
                    // redraws only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void requestStoragePermission(final int requestCode, final int position)
    {
        // The code and track index are kept in fields because the rationale dialog and the
        // permission result arrive later, in separate callbacks.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has declined before, a confirm dialog explains the request first. OK
            // asks for the permission, while Cancel or dismissing the dialog clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission if the user agrees
                final String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio39275.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            }
                            default:
                            {
                                // Cancel
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // The permission is already granted, so the action runs at once and the pending
            // request is cleared, the same as in onRequestPermissionsResult.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_RINGTONE:
                {
                    playRingtoneOrNotification(position, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                {
                    playRingtoneOrNotification(position, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_SOUND:
                {
                    playRingtoneOrNotification(position, RINGTONE_TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * for OK). The cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(text);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Uses the index stored before the request, because the result carries only the code. An
        // empty grantResults means the request was interrupted, and nothing is done.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    playRingtoneOrNotification(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    playRingtoneOrNotification(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    playRingtoneOrNotification(permissionTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The fields are cleared for every code, including unrelated codes passed to the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        final String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can let this package modify
                        // system settings. The answer comes back through onActivityResult with
                        // code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        // Cancel
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Cancel
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (M), WRITE_SETTINGS is granted at install, so only newer versions
        // need this runtime check.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private class ShoutcastInfoTaskListener implements TrackInfoTask.Listener
    {
        @Override
        public void onTrackInfo(final ShoutcastInfo shoutcastInfo)
        {
            // Reads pendingTrackItem at callback time, so the field must still hold the item when
            // the stream lookup ends.
            showTrackInfo(pendingTrackItem, shoutcastInfo);
        }
    }

    private class Id3InfoTaskListener implements MetadataListener
    {
        @Override
        public void onMetadataLoaded(final TrackMetadata id3Info)
        {
            // The item is copied before the fields are cleared. The posted runnable runs later,
            // and clearing the fields now lets a new lookup start.
            final AudioItem audioItem = pendingTrackItem;
            trackInfoTask = null;
            pendingTrackItem = null;
            // The Handler was created with the activity, on the main thread, so the dialog work in
            // the runnable runs there.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(PROGRESS_DIALOG);
                        // Null means no data. A missing ID3 title falls back to the playlist
                        // title. Other missing tags become empty strings, which hide their sections.
                        if (id3Info != null)
                        {
                            trackInfoTitle = (id3Info.title != null && id3Info.title.length() > 0) ? id3Info.title : audioItem.title;
                            trackInfoArtist = id3Info.artist != null ? id3Info.artist : "";
                            trackInfoAlbum = id3Info.album != null ? id3Info.album : "";
                            trackInfoYear = id3Info.year != null ? id3Info.year : "";
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                        }
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog triggers onPrepareDialog, which copies these fields into the
                        // dialog's views.
                        showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    void showTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo)
    {
        final AudioItem final_track = track;
        final ShoutcastInfo final_shoutcastInfo = shoutcastInfo;

        // Cleared before posting, so the progress dialog's cancel handler finds no task and does
        // nothing.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    // ShoutcastInfo.empty() is compared by reference, as the marker for "no info".
                    // A non-empty song title is appended to the track title after a blank line.
                    if (final_shoutcastInfo != null && final_shoutcastInfo != ShoutcastInfo.empty())
                    {
                        if (final_shoutcastInfo.getSongTitle().length() > 0)
                        {
                            String nl = System.getProperty("line.separator");
                            trackInfoTitle = final_track.title + nl + nl + final_shoutcastInfo.getSongTitle();
                        }
                        else
                            trackInfoTitle = final_track.title;
                        // Display the shoutcast info
                        Audio39275 ctx = Audio39275.this;
                        // A nonzero status reads as online. The five lines are status, current and
                        // unique listeners, peak, max and bitrate, joined with the platform line
                        // separator. For example, status 1 and bitrate 128 put the online string
                        // first and the bitrate string, formatted with 128, last.
                        String status = ctx.getString(final_shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String nl = System.getProperty("line.separator");
                        String stl = ctx.getString(R.string.metadata_current_listeners, final_shoutcastInfo.currentListeners, final_shoutcastInfo.uniqueListeners);
                        String ptl = ctx.getString(R.string.metadata_peak_listeners, final_shoutcastInfo.peakListeners);
                        String xtl = ctx.getString(R.string.metadata_max_listeners, final_shoutcastInfo.maxListeners);
                        String br = ctx.getString(R.string.metadata_bitrate, final_shoutcastInfo.bitrate);
                        trackInfoShoutcast = status + nl + stl + nl + ptl + nl + xtl + nl + br;
                    }
                    else
                    {
                        trackInfoTitle = final_track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info never supplies artist, album or year, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = final_track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label records whether the URI differed from lastCheckedUrl.
                    if (isNewHtml(final_track.uri))
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewHtml(String url)
    {
        // False for a null URI or one equal to lastCheckedUrl. With lastCheckedUrl null, any
        // non-null URI counts as new. In onPrepareDialog, a URI that is not new skips the stream
        // lookup.
        return url != null && !url.equals(lastCheckedUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // This is a managed dialog, created once and reused; its contents are filled in
                // onPrepareDialog each time it is shown. The view is inflated with no parent
                // because the AlertDialog hosts it.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag keeps onSaveInstanceState from restoring a dialog that
                        // was dismissed.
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
                .create();
                break;
            }
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                final String text = getString(R.string.getting_track_info);
                progressDialog.setMessage(text);
                progressDialog.setIndeterminate(true);
                // A back press cancels the running lookup and removes the dialog, so it is rebuilt
                // the next time it is shown. With no task running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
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
            {
                // The fields are applied only while showingTrackInfo holds. Each optional section
                // shows its heading, divider and text together, or hides all three when its string
                // is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restoring the scroll is posted so it runs after layout. A
                                // scrollTo made before the text is measured would be clamped to 0.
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
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case PROGRESS_DIALOG:
            {
                // Runs on every showDialog(PROGRESS_DIALOG) and again on restore after recreation,
                // so this is where the lookup starts.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null)
                {
                    // Live streams are queried unless the URI equals lastCheckedUrl. In that case
                    // the dialog shows at once with empty stream info.
                    if (pendingItem.type.isLiveStream())
                    {
                        if (isNewHtml(pendingItem.uri))
                        {
                            pendingTrackItem = pendingItem;
                            ShoutcastInfoTaskListener listener = new ShoutcastInfoTaskListener();
                            // The task reports through Audio39275$16, built with this activity and
                            // the item. trackInfoTask holds the task so the cancel handler and
                            // onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(new Audio39275$16(this, pendingItem));
                            trackInfoTask = task;
                            task.execute(new String[] { pendingItem.uri });
                        }
                        else
                        {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = pendingItem;
                        MetadataListener listener = new Id3InfoTaskListener();
                        // A bundled asset is opened as a file descriptor relative to the playlist
                        // folder. Folder "Audio39275" with URI "a.mp3" opens "Audio39275/a.mp3".
                        // An empty or null folder uses the URI as it is.
                        if (pendingItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String fileName = pendingItem.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath))
                                    fileName = assetPath + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still appears, with
                                // the playlist's title and description and no tags.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                            trackInfoTitle = pendingItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other tracks go to FileInfoTask with the raw URI.
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { pendingItem.uri });
                        }
                    }
                }
                else
                {
                    // With no item to look up, the spinner is dismissed and a toast shown from a
                    // posted runnable, after showDialog has returned.
                    if (handler != null)
                    {
                        handler.post(new Audio39275$19(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Success is judged by checking canWriteSettings again, not by the result code. If writing
        // is now allowed and a request is still pending, the chain moves on to the storage step.
        // Otherwise the request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void playRingtoneOrNotification(int index, int ringtoneType)
    {
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and, for ringtones only, a phone. Each failure shows its own toast
        // and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its folder and the RingtoneManager type go to SetRingtoneService,
                    // whose RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Callers pass only the three RINGTONE_TYPE constants; any other value throws.
        switch (ringtoneType)
        {
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Builds "title (artist, album, year)" followed by the url for remote tracks
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parts that are present are joined with ", " inside parentheses. Artist "A"
                // and year "1611" with no album give "Title (A, 1611)". With none of the three,
                // the title stands alone.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote tracks get their URI appended after a space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Without a title, the URI alone is used. A null item leaves the text empty, but
                // it is still wrapped in listening_to.
                String path = item.uri;
                if (path != null && path.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request codes 1 to 3 also select the sound type when the permission answer comes back. Code
     * 50 is kept apart for the write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * These alias the RingtoneManager types, so the value can go straight to SetRingtoneService.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Context-menu group ids select the action, while the item id carries the track position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_STREAM = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_CONTINUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private MetadataLoader pendingRequest;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's serviceRef. Every use below checks for
            // null first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A service paused on this playlist makes the current-time label blink.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // If the service already plays the same playlist, the screen adopts the
                    // service's copy, keeping its current track and order. If the service has no
                    // playlist or an empty one, this screen's list is pushed to it. A different
                    // non-empty playlist is left playing untouched.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
                // A pending auto-play is served now that the service is here. The request is
                // cleared so refreshList will not repeat it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Switches the cache service to the shared audio_cache.dat. It then merges entries
            // from this screen's own Audio39275_cache.dat into it and deletes that file.
            audioCacheService.changeFile(STORAGE_FILE);
            String oldCache = STORAGE_FILE_44;
            audioCacheService.mergeAndDelete(oldCache);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the title shown in the bar, even when the view is missing. It is compared with the
     * no_track string to tell a real title from the placeholder, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * True when a spinner was requested before the refresh menu item existed.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched. It is set by the context-menu choice and cleared when
     * the result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastCheckedUrl;

    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Ids for the managed dialogs, passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    private static final String STORAGE_FILE = "audio_cache.dat";
    private static final String STORAGE_FILE_44 = "Audio39275_cache.dat";

    private Playlist playlist;
    int lastTrackIndex = -1;

    /**
     * -1 means no permission request is in progress.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * One Toast is reused, so a new message replaces the old one instead of queuing behind it.
     */
    private Toast toast = null;

    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareContextAllowed = true;
    private boolean shareMenuAllowed = true;
    private boolean blinkVisible = false;
    private AudioService audioService;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible; the tick rate belongs
     * to BlinkTimer. stopBlink leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the position about once a second while playing, rescheduling itself on the seek bar.
     * When playback stops, it simply is not posted again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        String currentTime = TimeFormatter.format(currentPos);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        // -1 goes to setProgress, which clamps it to the bar's range, and the
                        // label shows 0:00.
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applies the mode to the service, the playlist and the indicator, then commits it to
        // preferences synchronously so getRepeatMode returns it at once. The menu passes a null
        // message and gets no toast, while the button passes its toast text.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (this.playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // Write to preferences...
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Shuffle reorders this screen's playlist. The service's playlist is shuffled as well
        // unless hasSameOrder says it already matches this screen's playlist; with no screen
        // playlist it is always shuffled.
        if (this.playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Write to preferences...
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        // Saved preference first, then the playlist, then the service, then the default
        SharedPreferences prefs = getPrefs();
        // The preference lookup always yields a name, OFF by default, and valueOf returns a
        // constant or throws but never returns null. So the fallbacks below run only when getPrefs
        // returns null. An unknown stored name throws IllegalArgumentException.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (this.playlist != null)
                mode = playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        // Saved preference first, then the playlist, then the service, then the default
        SharedPreferences prefs = getPrefs();
        // Follows the same order as getRepeatMode, with SEQUENTIAL as the default name.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (this.playlist != null)
                mode = playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * A fixed, named preferences file, unlike getPreferences in saveListPosition and refreshList,
     * whose file is tied to this activity class.
     */
    private static final String PREFS = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example when no row is fully visible, is saved as 0. The playback
            // state name and the current index are stored next to the row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and gets the full tint. SEQUENTIAL and any other mode
        // reset the shuffle drawable and dim it.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the
        // full tint, while OFF and anything else get the dim tint.
        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator_repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private void setPlayingState(boolean playing)
    {
        // Pause is shown only when the service is playing this screen's playlist. If the service
        // plays another playlist, play is shown even though playing is true.
        if (playing && isPlaylistPlaying())
        {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void refreshPlayerUi()
    {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls are live only when the service plays this playlist. Otherwise
            // everything resets to 0:00, the bar is disabled and the title shows no_track.
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The duration becomes the seek bar maximum, so progress values use the same
                    // unit as getPosition and TimeFormatter.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is read from the service only when the view was dropped or no real
                    // title is showing. This keeps an error message set by the receiver from being
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        String currentTime = TimeFormatter.format(currentPos);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTime(totalTime);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Dragging the bar seeks only while this playlist is on the service, and the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);
                                String currentTime = TimeFormatter.format(progress);
                                setCurrentTime(currentTime);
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
                setPlayingState(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingState(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTotalTime(String time)
    {
        // Views are found lazily and cached. onStop resets trackTitleView but not the two time
        // views.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so it can be saved and compared
        // later.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void stopBlink()
    {
        // The label is made visible when the timer stops, so it cannot stay hidden midway through
        // a blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCacheFilePresent(String fileName)
    {
        // False when there is no cache service or the name is null or empty. Otherwise the cache
        // service turns the name into a path, and the file's existence decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping its current track if it plays the same list
    private void syncServicePlaylist(Playlist loadedList)
    {
        // Both callers assign the loaded list to playlist first, so the matches check below
        // compares the service's list with the loaded one.
        if (audioService != null && loadedList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // If the service's list neither matches the loaded list nor is the same playlist,
                // the method returns and the service keeps its own list.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedList))
                        return;
                    // The service's index is kept only if its item is the item actually playing.
                    // Otherwise the playing item is searched for in the loaded list, first as an
                    // item, then by URI. A playing item at index 4 of the old list, found at 6 in
                    // the new one, makes 6 current. If it is not found, -1 leaves the loaded
                    // list's cursor as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedList.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = loadedList.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (loadedList.isValidIndex(currentIndex))
                        loadedList.setCurrentIndex(currentIndex);
                }
                // The loaded list takes the service's playback state before it replaces the
                // service's playlist.
                loadedList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.retryCount = 0;
        }
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows the animation. With no menu item yet,
        // refreshSpinning remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared either way, so a later menu rebuild does not restart the spinner.
        refreshSpinning = false;
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.action.LOAD", null, this, Audio39275_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39275_playlist.json");
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
        // NOT_LOADED into an expansion.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.action.SAVE", null, this, Audio39275_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39275_playlist.json");
        // The playlist goes to the manager through its static setter before the SAVE intent starts
        // the service.
        Audio39275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean hasPhone()
    {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service counts as having a phone. PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, counts as no phone.
        if (phone == null)
            return true;
        if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlaylistPlaying())
                return;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, a real title is blanked
                // rather than replaced.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                String stringState = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a name with no matching constant would throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);
                switch (state)
                {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, blinking stops and the position is zeroed.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped: the seek bar is found again if onStop dropped it, the position
                    // resets, and a real title is blanked.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayingState(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        setPlayingState(true);
                        stopBlink();
                        break;
                    // Paused: the play button returns and the time label starts blinking.
                    case Paused:
                        setPlayingState(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or plays the previous version of this one, and false when there is
                // no service.
                final boolean reloadQueue = (audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false);
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Audio39275_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved back, unlike an expanded one.
                    savePlaylist();
                    if (reloadQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this playlist, the time label blinks as it does
                    // after binding.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean reloadQueue = (audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false);
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedList = Audio39275_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (reloadQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    // Only an expansion error needs action here, to stop the spinner. An unknown
                    // status name would throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                // Play resumes at the playlist's current index, or at 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio39275_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39275");
                }
            }
            else if (id == R.id.pause && audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.stop && audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.prev)
            {
                // While this playlist plays, prev and next go to the service. Otherwise they only
                // move the playlist's cursor and redraw the rows, without starting playback.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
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
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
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
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * activity must be set before execute, or doInBackground fails on its first dereference.
         * Its fields are read from the worker thread while the pass runs.
         */
        Audio39275 activity;

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean dirty = (Boolean) result;
            // Redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Cached flags are trusted only when caching is enabled and the file exists.
                final boolean useCache = CacheSettings.isCacheEnabled();
                final boolean useStream = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no row counts as the current track,
                    // because both checks that use sameTrack below also require playListPlaying.
                    AudioItem currentTrack = playListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                            continue;
                        String itemPath = item.uri;

                        boolean sameTrack = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.isTracked(itemPath))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                            // A track flagged as cached loses the flag if caching is off or its
                            // file is gone. A DOWNLOADED track that is not flagged gains the flag
                            // if its file exists, or drops to NONE otherwise.
                            if (cacheItem.cached)
                            {
                                if (!(useCache && activity.isCacheFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setFlag(itemPath, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (useCache && activity.isCacheFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setFlag(itemPath, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED tracks start downloading when auto-download is on. Rows still
                            // marked PLAYING or STREAMING that are not the current track are set
                            // to STOPPED.
                            if (useStream && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playListPlaying || !sameTrack))
                            {
                                activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The current track's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused. A stopped player leaves the row untouched
                        // and does not mark the pass dirty.
                        if (playListPlaying && sameTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.PAUSED);
                            }
                            dirty = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flags are reconciled, and play states
                    // stay as they are.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String itemPath = item.uri;
                            if (activity.audioCacheService.isTracked(itemPath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.cached)
                                {
                                    if (useCache && activity.isCacheFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setFlag(itemPath, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (useCache && activity.isCacheFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setFlag(itemPath, true);
                                    else
                                        activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The dirty flag is boxed because the raw AsyncTask passes its result to onPostExecute
            // as an Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
