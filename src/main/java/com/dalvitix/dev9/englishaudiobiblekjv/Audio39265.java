/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives playback
 * through a bound AudioService whose local broadcasts keep the controls in step. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio39265_PlaylistManager, whose broadcasts replace currentPlaylist and rebuild the list. Row
 * menus start downloads in AudioCacheService, set ringtones through SetRingtoneService after
 * permission steps, share a text, or look up track info shown in two managed dialogs. onStart
 * binds the service and registers the receivers, and onStop undoes both, so every service call
 * first checks audioService for null.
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

import com.dalvitix.dev9.englishaudiobiblekjv.AudioService.PlaybackState;
import com.dalvitix.dev9.englishaudiobiblekjv.CacheItem.CacheState;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.AdvanceReason;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistBuilder;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.LoadMode;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.RepeatMode;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.ShuffleMode;
import com.dalvitix.dev9.englishaudiobiblekjv.PlaylistAdapter.ItemClickListener;
import com.dalvitix.dev9.englishaudiobiblekjv.PlaylistAdapter.ContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the transport buttons, and is passed to PlaylistAdapter as its listener
 * arguments, so row taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio39265 extends AndromoActivity implements View.OnClickListener, ContextMenuListener, ItemClickListener {
    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with this activity and the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Read in this class only as the argument to ListNames.getName, when a share text would
     * otherwise be empty.
     */
    int currentIndex = -1;
    /**
     * The sound request carried across the explanation dialog, the system permission prompt and
     * the write-settings screen: 1 ringtone, 2 notification sound, 3 alarm, or -1 when nothing is
     * pending. The same number is used as the permission request code, so
     * onRequestPermissionsResult can tell the type from the code alone.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track the pending sound request is for, or -1 when nothing is pending.
     * It is reset together with pendingType on every decline, cancel or completed request.
     */
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int controlsColor;
    /**
     * Tint for the active controls, the title and the times. applyControlColors replaces it with
     * the toolbar theme's primary color or with an explicit color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while they are off. applyControlColors derives it from
     * accentColor, and it equals accentColor when no toolbar theme is found.
     */
    private int dimColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. bindPending marks a bindService call that has
     * not been answered yet, so onStart does not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gates for the ringtone, notification-sound and alarm entries of the row menu, and for the
     * matching cases in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the share entry of the row menu; shareOptionEnabled decides whether the
     * options menu keeps its share action or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop; both methods test the field to know whether the receiver is
     * registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection. While cacheService is null, download and delete requests go to
     * AudioCacheService as explicit intents, and cancel and reset requests that need the bound
     * service do nothing.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Flipped on each blinkTimer tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText and compared with the no_track string to decide whether a title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Built on the thread that constructs the activity, the main thread, so runnables posted from
     * lookup callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of the track-info dialog (id 2). It is inflated in onCreateDialog and filled
     * from the trackInfo fields in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView. It is read in onSaveInstanceState and applied in
     * onPrepareDialog, so a rebuilt dialog opens where it was left.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track-info dialog; a null or empty string hides its section.
     * All are saved in the instance state, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running, or null. Lookup callbacks compare against it to drop
     * results that were cancelled or belong to another track, and it is saved under
     * GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last item whose metadata lookup gave no tags. isNewFile compares against it, and
     * a live stream with this uri gets empty info without a new lookup. Being volatile, a write on
     * one thread is seen by reads on others.
     */
    volatile String lastBad7Html;
    /**
     * Rotation of the default display, taken in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * True only when the service and currentPlaylist both exist and the service holds the same
     * playlist by isSamePlaylist. Most control updates and the service broadcast handler are gated
     * on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is used and reset to -1 by
     * whichever of setupPlaylistView or onServiceConnected first has both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track arrays describe a playlist that Audio39265_PlaylistManager must expand,
     * rather than one built directly here; saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the playlist and the service are both available. onCreate sets
     * it false, and both places that honour it clear it afterwards.
     */
    private boolean needsAutoStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null while no menu exists or the entry was removed.
     * startRefreshAction and stopRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh started before refreshItem existed, so onCreateOptionsMenu can show the
     * progress once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it follows playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is up or being prepared; the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It is replaced as a whole by manager broadcasts, and by the service's
     * own instance when onServiceConnected finds the service holding the same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private MetadataLoader trackInfoHolder;
    /**
     * Dropped in onStop and looked up again on use; updatePlayerControls looks it up on every
     * call.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39265_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must contain the recycler, which onCreate uses without a null check; the
        // music_controls stub is optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered through this instance in onStart, so it has to exist before
        // then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39265_activity_title);
        // The controls layout is inflated into the stub; if inflation returns null, the stub is
        // hidden instead.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id the music_controls layout
            // gives it rather than taking one from the stub.
            musicControlsView.setInflatedId(-1);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        // The play and pause fields are filled here and used by updatePlayButtons, which looks
        // them up again while they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if ( pauseButton != null) {
            pauseButton.setOnClickListener(this);
	}
        // Prev, next, shuffle and repeat are wired to onClick; any button the layout lacks is
        // skipped.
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
        // A fixed-size RecyclerView with a vertical LinearLayoutManager; layoutManager is kept for
        // savePosition and for scrolling back in setupPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean refreshOnly = false;
        // Restores the dialog texts, status text and refresh flags after recreation. A restored
        // pendingItem means a lookup was running, which sets refreshOnly and later shortens the
        // load age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshOnly = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text at once, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreating the activity, for example after
        // rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoStart = false;
        // When the manager is idle, the playlist is either loaded (expandable) or built right
        // here. When it is already loading or expanding, its broadcast delivers the playlist later
        // to PlaylistManagerReceiver.
        if (!Audio39265_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39265_track_types,
                    R.array.Audio39265_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age for the manager: 0 ms when the track-info dialog was showing or a lookup
                // was pending, otherwise 86400000 ms, which is 24 hours (24 × 60 × 60 × 1000).
                loadPlaylist(showingTrackInfo || refreshOnly ? 0L : 86400000L);
            } else {
                // Not expandable: the playlist is built in place from the resource arrays, with
                // shuffle and repeat taken from the stored preferences, and shown at once without
                // the manager.
                PlaylistBuilder playlistExpander = new PlaylistBuilder(this);
                playlistExpander.path = "Audio39265/playlist_341749_214224_39265";
                PlaylistBuilder trackExpander = playlistExpander.addTracks(this, R.array.Audio39265_track_files,
                        R.array.Audio39265_track_titles, R.array.Audio39265_track_descriptions,
                        R.array.Audio39265_track_types);
                trackExpander.loadMode = LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = shuffleMode();
                trackExpander.repeatMode = repeatMode();
                trackExpander.ownerClassName = getClass().getName();
                currentPlaylist = trackExpander.build();
                setupPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it already
            // came from the bundle. needRefresh follows it so the refresh entry appears in the
            // menu.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39265_track_types,
                        R.array.Audio39265_track_files);
            }
            // An expansion already under way shows refresh progress, now or when the menu is
            // created.
            if (Audio39265_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyControlColors take the accent from the toolbar theme.
        applyControlColors(-1);
    }
    /**
     * Sets accentColor and dimColor and tints the controls. color -1 means: take the primary color
     * of the toolbar theme, and keep the previous accent when there is no such theme. As an int,
     * -1 is 0xFFFFFFFF, so opaque white cannot be passed as an explicit color. dimColor starts
     * equal to the accent and becomes the theme's secondary color derived from it when a toolbar
     * theme exists.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        dimColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        // Play, pause, prev, next, title and times get the accent; shuffle and repeat get the dim
        // color, and updateShuffleButton or updateRepeatButton switch them to the accent when
        // their mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
	if (imageView != null) {
	    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * color -1 keeps the current background of the controls bar; controlColor is passed on with
     * the same -1 meaning.
     */
    @Override
    protected final void applyColors(int color, int controlColor) {
        if (color != -1) {
            controlsColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsColor);
            }
        }
        applyControlColors(controlColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a change made elsewhere applies when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service
        // if needed, and the answer arrives in playerConnection.onServiceConnected.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers go through LocalBroadcastManager, so they only get broadcasts sent
        // through it in this process. Each is registered only while its field is null, which
        // onStop restores.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start this runs before the service is bound, so the controls show the
        // no-track state until onServiceConnected calls it again.
        updatePlayerControls();
    }

    /**
     * Coming back from the background, an expandable playlist re-checks the manager's status:
     * EXPANDED is expanded again, and SAVED is loaded with a max age of 86400000 ms; other states
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39265_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written to its file unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio39265_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // A running cache check is cancelled so it stops at its next item and skips its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding pairs with the bind in onStart; bindPending is cleared as well, so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Cached view references are dropped and looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup and clearing pendingItem means a callback that still arrives finds
        // nothing to show; blinkTimer is stopped so it no longer touches the views.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running lookup is saved, so onCreate knows one was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    /**
     * Asks Audio39265_PlaylistManager to expand the track arrays into a full playlist. A playlist
     * built with no tracks added, but with the path, load mode and stored modes, is handed over
     * through setCurrentPlaylist before the service is started. The intent carries the resource
     * ids and the file to save to afterwards. The result comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39265_PlaylistManager.class);
        PlaylistBuilder playlistExpander = new PlaylistBuilder(this);
        playlistExpander.path = "Audio39265/playlist_341749_214224_39265";
        playlistExpander.loadMode = LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = shuffleMode();
        playlistExpander.repeatMode = repeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio39265_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39265_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39265_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39265_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39265_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39265_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // stopRefreshAction.
        startRefreshAction();
    }

    private void setupPlaylistView() {
        // Called whenever currentPlaylist changes; without a recycler there is nothing to show.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls put the new playlist into the same
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio39265));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }
        // Scrolls back to the index savePosition stored, or to 0 when none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play needs both the playlist and the service; when the service is not bound yet,
        // onServiceConnected performs it instead.
        if (currentPlaylist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            Playlist playlist = audioService.getPlaylist();
            boolean canPlay = currentPlaylist.isSamePlaylist(playlist);
            // Plays when the service is stopped, or paused on another playlist (&& binds tighter
            // than ||). When it is paused on this playlist or playing anything, nothing starts,
            // yet the request is still cleared.
            if (audioService.isStopped() || audioService.isPaused() && !canPlay) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            needsAutoStart = false;
        } else if (needsAutoStart) {
            Playlist playlist = audioService.getPlaylist();
            boolean canPlay = currentPlaylist.isSamePlaylist(playlist);
            if (audioService.isStopped() || audioService.isPaused() && !canPlay) {
                playTrack(0);
            }
            needsAutoStart = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( position < 0) return;
        playTrack( position );
        eventName();
        getString(R.string.Audio39265_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39265");
    }

    /**
     * Starts playback of trackIndex on the service. The playlist's current index is set first, so the
     * list marks the right row even without a service. startService keeps playback running after
     * this activity unbinds; when not yet bound, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter. Without an item at the index, or without a service, nothing
        // is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // titleView is dropped, so the next setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes. It is separate from
     * getPreferences, the activity's own file, which holds listIndex, playerState and
     * currentTrack.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies one repeat mode to the service, the list's playlist, the button and the stored
     * preference, then shows toastMessage when it is non-empty. commit writes the preference to
     * disk before returning.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list's playlist; switching back to SEQUENTIAL only
            // sets the mode, and no reordering happens here.
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when there is no list playlist or
            // hasSameOrder reports a different order, so a playlist the list just shuffled is not
            // shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE && (currentPlaylist == null || !playerPlaylist.hasSameOrder(currentPlaylist))) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. A stored name that matches no
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * OFF fallbacks are reached only when prefs() returns null.
     */
    private RepeatMode repeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as repeatMode: SEQUENTIAL when nothing is stored, and the fallbacks only when
     * prefs() returns null.
     */
    private ShuffleMode shuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int scrollIndex;
        // The first fully visible row is stored as listIndex, for setupPlaylistView to scroll back
        // to.
        scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollIndex == RecyclerView.NO_POSITION) {
            // No item is completely visible, so fall back to the top of the list
            scrollIndex = 0;
        }
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollIndex);
                // playerState and currentTrack are written only when a playlist exists; listIndex
                // is written either way.
                if (currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share entry is pinned to the action bar with its icon; otherwise it is
        // removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only while needRefresh is set. A refresh requested before the
        // menu existed now starts its progress.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes, so they agree with changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = shuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (repeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop goes to the service as its stop action. Without a bound service nothing is
            // sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries are handled only while a playlist exists; otherwise handled stays
            // false and the item goes on to the base class.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shows the no_current_track message and counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before the expansion replaces the list's playlist.
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio39265_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39265");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, followed by a space and the item's uri when the item is remote.
                // Text "T" with remote uri u gives the listening_to text for "T", a space, then u.
                // Without a track in the service, the list's current item is described instead.
                StringBuilder shareMessage = new StringBuilder();
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage.append(getString(R.string.listening_to, nowPlayingText));
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if ( shareMessage.length() > 0) {
                            shareMessage.append(" ");
                        }
                        shareMessage.append(currentItem.uri);
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    shareMessage.append(describeItem(currentItem));
                }
                if (shareMessage.length() == 0) {
                    shareMessage.append(getString(R.string.listening_to,
                            ListNames.getName(this, currentIndex)));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage.toString());
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the row menu for track groupId. Each entry uses its action as the group id (1
     * ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info) and the track index as the
     * item id; onContextItemSelected reads them back the same way. A missing playlist or invalid
     * index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int groupId) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(groupId)) {
            return;
        }
        AudioItem item = currentPlaylist.getItem(groupId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as checked by isPhone.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, groupId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles the item.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        String text;
        Intent shareIntent;
        // The group id chooses the action and itemId is the track index; every case listed returns
        // true, whether or not it acted.
        switch (item.getGroupId()) {
            case 1:
                // Each sound type first needs permission to write system settings, then storage
                // permission; requestWriteSettings goes through the settings screen and
                // onActivityResult back to requestSoundPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the row's description, or the list name when that description is empty; a
                // missing item or playlist shows an error toast instead.
                shareIntent = null;
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ListNames.getName(this, currentIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem has to be set before showDialog(3), because the progress
                        // dialog reads it when it is prepared.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play. The cache service downloads the item and fires pendingIntent,
            // which plays the track of this playlist through the audio service; an intent to load
            // the saved playlist file is attached as well. Each PendingIntent gets its own request
            // code from IdGenerator, because PendingIntents whose intents differ only in extras
            // would otherwise share one token.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent( "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this,
                                AudioService.class );
                        playIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId );
                        playIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id );
                        }
                        playIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39265_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio39265_PlaylistManager.createLoadIntent(this,
                                "Audio39265_playlist.json");
                        playIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent
                                .getService( this, requestCode, playIntent, 0);
                        if ( pendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY set and the pending intent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent( "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        audioItem.uri );
                                downloadIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                        pendingIntent );
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio39265_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39265");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    // Downloads without playing; live streams and items that are not downloadable
                    // are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent( "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(itemId);
                eventName();
                getString(R.string.Audio39265_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39265");
                break;
            case 15: // Play Track
                playTrack(itemId);
                eventName();
                getString(R.string.Audio39265_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39265");
                break;
            case 16: // Pause Track
                // Pause and stop act only when it is the current track of the playlist the service
                // is playing.
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop Track
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the stored position of the track to 0. If it is the track in the player,
            // playback also seeks to 0. The list is redrawn only when a position was actually
            // reset.
            case 18: // Reset Track
                if (audioService != null && currentPlaylist != null) {
                    boolean drawn = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
                        }
                        drawn = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
                            drawn = true;
                        }
                    }
                    if (drawn) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete Track
                // Removes the item's cached file, through the bound service or through a DELETE
                // intent to AudioCacheService.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent DELETE = new Intent( "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            DELETE.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri );
                            startService(DELETE);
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
     * Stores the request, then sets the sound at once when storage permission is already granted.
     * Otherwise the permission is requested with type as the request code, after an explanation
     * dialog when the platform asks for one, and onRequestPermissionsResult finishes the request
     * with the stored pendingIndex.
     */
    private void requestSoundPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingType when the
                                        // button is pressed.
                                        ActivityCompat.requestPermissions(Audio39265.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate path, as onRequestPermissionsResult does after the
            // prompt.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share clickListener and are told apart by its which argument; cancelListener
     * covers a dialog dismissed by cancelling.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        // 4. Show the dialog
        dialog.show();
    }

    /**
     * Codes 1, 2 and 3 are the sound types used by requestSoundPermission; the track comes from
     * pendingIndex stored before the prompt. An empty or denied result sets nothing, and the
     * pending request is cleared in every case, the base-class case included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen that lets this package write settings, with
     * request code 50. onActivityResult continues the pending request if the grant was given.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the entry for this application.
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the answer is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Fills the dialog fields from a lookup result and shows dialog 2. It may be called from a
     * task callback, so the work is posted to the main handler. pendingTask and pendingItem are
     * cleared first, which marks the lookup as finished for other callbacks.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog; removeDialog also drops it, so the next
                    // showDialog(3) builds it again.
                    removeDialog(3);
                    // A null result or the shared empty instance, compared by reference, gives
                    // just the item title and no stream section.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title the heading is the item title, a blank line, then the
                        // song: title "T" and song "S" give "T\n\nS" where the line separator is
                        // "\n".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists online or offline, current and unique
                        // listeners, the peak, the maximum and the bitrate, one per line.
                        trackInfoShoutcast = getString(
                                result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year sections stay hidden for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri is the one recorded in
                    // lastBad7Html.
                    if (isNewFile(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null uri other than lastBad7Html; a null uri counts as not new.
     */
    private boolean isNewFile(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress dialog shown
     * during a lookup; other ids go to the base class. Contents are filled in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog( int id)
    {
        Dialog dialog = null;
        switch ( id)
        {
            case 2:
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialogInterface) {
                                // Cancelling the progress dialog stops the task and clears
                                // pendingItem, so a late result is dropped; with no running task
                                // the dialog is only cancelled and not removed.
                                if ( pendingTask != null) {
                                    pendingTask.cancel( true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog( 3);
                                }
                            }
                        } );
                break;
            default:
                dialog = super.onCreateDialog( id);
                break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog( int id, Dialog d)
    {
        super.onPrepareDialog( id, d);
        switch ( id)
        {
            case 2:
                // Each section is shown with its text when its field is non-empty, and hidden with
                // its heading and divider otherwise; trackInfoArtist "" hides all three artist
                // views.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView title = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( title != null )
                    {
                        // An empty or null title shows the track_has_no_title string.
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            title.setText( trackInfoTitle );
                        }
                        else
                        {
                            title.setText( getString( R.string.track_has_no_title ) );
                        }
                    }
                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artist = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if ( artist != null )
                        {
                            artist.setText( trackInfoArtist );
                            artist.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility( View.GONE );
                        }
                        if ( artist != null )
                        {
                            artist.setVisibility( View.GONE );
                        }
                    }
                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView album = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if ( album != null )
                        {
                            album.setText( trackInfoAlbum );
                            album.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility( View.GONE );
                        }
                        if ( album != null )
                        {
                            album.setVisibility( View.GONE );
                        }
                    }
                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView year = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if ( year != null )
                        {
                            year.setText( trackInfoYear );
                            year.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility( View.GONE );
                        }
                        if ( year != null )
                        {
                            year.setVisibility( View.GONE );
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcast = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcast != null )
                        {
                            shoutcast.setText( trackInfoShoutcast );
                            shoutcast.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if ( shoutcast != null )
                        {
                            shoutcast.setVisibility( View.GONE );
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView description = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if ( description != null )
                        {
                            description.setText( trackInfoDescription );
                            description.setVisibility( View.VISIBLE );
                            // The saved offset is posted to the ScrollView so it runs after this
                            // prepare step, once the new text is in place; it is applied only when
                            // a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if ( description != null )
                        {
                            description.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 is the progress dialog. Preparing it starts the lookup for pendingItem,
                // so every showDialog(3) starts a new lookup. Live streams go through StreamInfoTask,
                // asset files through AssetInfoTask, and anything else through FileInfoTask.
                final AudioItem item = pendingItem;
                if ( item != null )
                {
                    // A live stream whose uri equals lastBad7Html gets empty info straight away,
                    // with no lookup.
                    if ( item.type.isLiveStream() )
                    {
                        if ( isNewFile( item.uri ) )
                        {
                            pendingItem = item;
                            TrackInfoTask.Listener downloadCallback = new TrackInfoTask.Listener()
                            {
                                public void onTrackInfo( ShoutcastInfo result )
                                {
                                    // A result is ignored when the lookup was cancelled
                                    // (pendingItem cleared) or belongs to another track. item is
                                    // the track the lookup was started for.
                                    if ( (pendingItem == null) || !item.uri.equals( pendingItem.uri ) )
                                    {
                                        return; // Download is stale or new track is selected
                                    }
                                    showTrackInfo( item, result );
                                }
                            };
                            StreamInfoTask downloader = new StreamInfoTask( new Audio39265$16( this, item ) );
                            // Stored so cancelling the progress dialog or onDestroy can cancel it.
                            pendingTask = downloader;
                            downloader.execute( item.uri );
                        }
                        else
                        {
                            showTrackInfo( item, ShoutcastInfo.empty() );
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        MetadataListener infoCallback = new MetadataListener()
                        {
                            public void onMetadataLoaded( TrackMetadata tags )
                            {
                                // pendingTask is cleared before the stale check, so a later cancel
                                // does not target a finished task.
                                pendingTask = null;
                                // A result is ignored when the lookup was cancelled (pendingItem
                                // cleared).
                                if ( pendingItem == null )
                                {
                                    return; // Download is stale or new track is selected
                                }
                                removeDialog( 3 );
                                // Null tags count as a failed lookup.
                                if ( tags != null )
                                {
                                    String newline = System.getProperty( "line.separator" );
                                    // With a tag title the heading is the item title, a blank line
                                    // and the tag title, as in showTrackInfo.
                                    if ( tags.title.length() > 0 )
                                    {
                                        trackInfoTitle = item.title + newline + newline + tags.title;
                                    }
                                    else
                                    {
                                        trackInfoTitle = item.title;
                                    }
                                    // The tag fields are read with length() directly, so they must
                                    // be non-null strings.
                                    trackInfoArtist = tags.artist;
                                    if ( tags.album.length() > 0 )
                                    {
                                        // Album "A" with track "3" gives "A (3)"; without an album
                                        // the section stays hidden, even when a track number
                                        // exists.
                                        if ( tags.track.length() > 0 )
                                        {
                                            trackInfoAlbum =
                                                    tags.album + " (" + tags.track + ")";
                                        }
                                        else
                                        {
                                            trackInfoAlbum = tags.album;
                                        }
                                    }
                                    else
                                    {
                                        trackInfoAlbum = "";
                                    }
                                    // Year and genre share one line: year Y with genre G gives "Y
                                    // G". An empty year leaves only the genre, or an empty
                                    // line if there is no genre.
                                    if ( tags.year.length() > 0 )
                                    {
                                        trackInfoYear = String.valueOf( tags.year );
                                    }
                                    else
                                    {
                                        trackInfoYear = "";
                                    }
                                    if ( tags.genre.length() > 0 )
                                    {
                                        if ( trackInfoYear.length() > 0 )
                                        {
                                            trackInfoYear += " " + tags.genre;
                                        }
                                        else
                                        {
                                            trackInfoYear = tags.genre;
                                        }
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( 2 );
                                }
                                else if ( isNewFile( item.uri ) )
                                {
                                    // Null tags for a uri not yet recorded: the uri is stored in
                                    // lastBad7Html, and the dialog shows only the item title and
                                    // description. If the same uri fails again, neither branch
                                    // runs and only the removed progress dialog changes.
                                    lastBad7Html = item.uri;
                                    showTrackInfo( item, ShoutcastInfo.empty() );
                                }
                            }
                        };
                        // Assets are opened as descriptors for AssetInfoTask; other uris go to
                        // FileInfoTask as strings.
                        if ( item.isAsset() )
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask( infoCallback );
                            pendingTask = assetInfoTask;
                            AssetFileDescriptor fd = null;
                            try
                            {
                                String fromUri = item.uri;
                                Playlist playlist = currentPlaylist;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's asset folder when one
                                // is set, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                // Without a playlist the uri is opened as it is.
                                if ( assetFolder != null && !"".equals( assetFolder ) )
                                {
                                    fromUri = assetFolder + "/" + fromUri;
                                }
                                fd = getAssets().openFd( fromUri );
                                assetInfoTask.execute( fd );
                            }
                            catch ( IOException e )
                            {
                                // If the asset cannot be opened, the lookup ends and the info is
                                // shown as for a null result: the title and description only.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if ( handler != null )
                                {
                                    handler.post( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo( item, null );
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask streamInfoTask = new FileInfoTask( infoCallback );
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute( item.uri );
                        }
                    }
                }
                else
                {
                    // Reached when dialog 3 is shown without an item; the dialog is removed on the
                    // next turn of the main loop, with a toast.
                    if ( handler != null )
                    {
                        handler.post( new Audio39265$19( this ) );
                    }
                    Analytics.trackEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
                }
                break;
        }
    }

    /**
     * Return from the write-settings screen (code 50). With the grant given and a request pending,
     * it moves on to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSoundPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Sends track index to SetRingtoneService as the given RingtoneManager type, after checks in
     * this order: external storage mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and a ringtone needs a phone. Each failed check shows a toast instead. The
     * service answers through the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String typeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds a share text from an item, wrapped in the listening_to string. Title "T" with album
     * "A", no artist and year "Y" gives "T (A, Y)"; a title alone gives "T"; a remote item adds a
     * space and its uri. An item without a title gives only its uri, and a null item an empty text
     * inside the wrapper.
     */
    private String describeItem(AudioItem item) {
        StringBuilder text = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder tags = new StringBuilder();
                    if (hasAlbum) {
                        tags.append(album);
                        if (hasArtist) {
                            tags.append(", " + artist);
                        }
                        if (hasYear) {
                            tags.append(", " + year);
                        }
                    } else if (hasArtist) {
                        tags.append(artist);
                        if (hasYear) {
                            tags.append(", " + year);
                        }
                    } else {
                        if (hasYear) {
                            tags.append(year);
                        }
                    }
                    text.append(title + " (" + tags.toString() + ")");
                } else {
                    text.append(title);
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text.append(" ");
                    }
                    text.append(item.uri);
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, text.toString());
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play hands the list's playlist to the service and plays its current index, or
                // index 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio39265_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39265");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service plays this playlist, previous and next go to it; otherwise only
                // the list's own current index moves and the rows are redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if ( currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if ( currentPlaylist != null) {
                    currentPlaylist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                if (shuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * only startProgressWhenReady is set, and onCreateOptionsMenu starts the progress.
     */
    private void startRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and cancels any deferred start.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches the cache service's records with the playlist and the player off the main thread,
     * then redraws the rows when a record changed. activity must be set before execute, since both
     * methods read through it; cancelling stops the loop at the next item and skips the redraw.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio39265 activity;

        @Override
        // can use UI thread here
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        // automatically done on worker thread (separate from UI thread)
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // cacheAll is part of every file check, so with caching off each cached flag is
                // cleared and DOWNLOADED records are reset to NONE. deleteOld, from
                // isAutoDownloadEnabled, lets queued items start downloading.
                boolean cacheAll = CacheSettings.isCacheEnabled();
                boolean deleteOld = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist playerPlaylist = activity.audioService.getPlaylist();
                    boolean isPlaylistPlaying = activity.currentPlaylist.isSamePlaylist(playerPlaylist);
                    // When another playlist is in the player, each row is compared with
                    // AudioItem.empty() instead of the player's current item.
                    AudioItem currentAudioItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked cached loses the flag when its file is gone, its
                                // name is empty, or caching is off.
                                if (cacheItem.cached) {
                                    boolean cacheExists = cacheAll &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cacheExists) {
                                        activity.cacheService.setFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet flagged is flagged when its file
                                    // exists and reset to NONE when it does not; either way the
                                    // rows are redrawn.
                                    boolean cacheExists = cacheAll &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (cacheExists) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live start downloading; PLAYING or STREAMING records of
                                // anything but the player's current item drop to STOPPED.
                                if (deleteOld && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The player's current item gets STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped player changes nothing here.
                            if (isPlaylistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cacheExists = cacheAll &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cacheExists) {
                                        activity.cacheService.setFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheAll &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (cacheExists) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed for onPostExecute, which redraws only when true.
            return new Boolean(needRefresh);
        }

        @Override
        // can use UI thread here
        protected final void onCancelled() {
            // no-op
        }
    }

    /**
     * Carries the service's position into the list's new playlist, then makes it the service's
     * playlist. If matches fails and the service holds a different playlist by isSamePlaylist, the
     * method returns and the service keeps its own. Otherwise the service playlist's current index
     * is kept if it still points at the playing item; if not, that item is searched in the new
     * playlist, first as an item, then by uri.
     */
    private void syncPlaybackPlaylist(Playlist currentPlaylist) {
        if (audioService == null || currentPlaylist == null) {
            return;
        }
        Playlist playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null) {
            Playlist.sync();
            if (!playerPlaylist.matches((Object) this.currentPlaylist)) {
                if (!playerPlaylist.isSamePlaylist(currentPlaylist)) {
                    // The player holds a different playlist; leave it alone.
                    return;
                }
                int currentIndex = playerPlaylist.getCurrentIndex();
                // Service index 4 holding an item other than the playing one: the playing item is
                // searched, and if found at 7, index 7 becomes current. An index that fails
                // isValidIndex, such as one not found, leaves the list's own index.
                if (currentIndex == -1 ||
                        !AudioItem.areSame(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    currentIndex = -1;
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = currentPlaylist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = currentPlaylist.indexOfUri(item.uri);
                        }
                    }
                }
                if (currentPlaylist.isValidIndex(currentIndex)) {
                    currentPlaylist.setCurrentIndex(currentIndex);
                }
            }
            currentPlaylist.playbackState = audioService.getState();
        }
        // Also reached when the service had no playlist, which then receives this one.
        audioService.setPlaylist(currentPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Asks the manager to load Audio39265_playlist.json with maxAge as MAX_AGE_MILLISECS; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.action.LOAD", null,
                this, Audio39265_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39265_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, which must be set
     * before the SAVE intent is sent; success comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.action.SAVE", null,
                this, Audio39265_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39265_playlist.json");
        Audio39265_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsSync is worked out before currentPlaylist is replaced, so the service's
                // playlist is compared with the old list playlist; a service with no playlist
                // needs one as well.
                boolean needsSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // The stored modes override whatever the loaded playlist carries.
                RepeatMode repeatMode = repeatMode();
                ShuffleMode shuffleMode = shuffleMode();
                Playlist playlist = Audio39265_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaybackPlaylist(currentPlaylist);
                    setupPlaylistView();
                    updateShuffleButton(shuffleMode());
                    updateRepeatButton(repeatMode());
                    // The loaded playlist is written back to its file at once.
                    savePlaylistToFile();
                    if (needsSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    // Starts the blink again when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode = repeatMode();
                ShuffleMode shuffleMode = shuffleMode();
                Playlist playlist = Audio39265_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaybackPlaylist(currentPlaylist);
                    setupPlaylistView();
                    updateShuffleButton(shuffleMode());
                    updateRepeatButton(repeatMode());
                    if (needsSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // Ends the refresh progress whether or not a playlist arrived.
                stopRefreshAction();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusDescription = intent.getStringExtra(
                        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusDescription != null) {
                    // valueOf throws IllegalArgumentException for a status name that is no
                    // PlaylistStatus constant. Only ERROR_EXPANDING ends the refresh progress;
                    // save and load errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusDescription);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                }
            }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this list's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException for a missing extra.
                PlaybackState state = PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the service's text, the pause button and 0:00, and stops any
                    // blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets position and time, stops the blink and blanks the title
                    // unless it shows no_track; the bar is looked up again in case onStop dropped
                    // it.
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById( R.id.seekbar);
                        }
                        if ( seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and elapsed time move only while the bar is known.
                if ( seekBar != null) {
                    int seekPosition = intent.getIntExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped and the title shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause while this playlist is playing, play otherwise.
     * isPlaying true for another playlist still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean adjustedIsPlaying = isPlaying && isPlayingThisPlaylist();
        if ( playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play);
        }
        if ( playButton != null) {
            if ( adjustedIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause);
        }
        if ( pauseButton != null) {
            if ( adjustedIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon in the accent, and ALL_TRACKS
     * the plain icon with the last setColorFilter call, the accent, deciding its tint.
     */
    private void updateRepeatButton(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the icon and dims it; SHUFFLE only switches the tint to the accent and keeps
     * the icon it has.
     */
    private void updateShuffleButton(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still showing rather than
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Takes the service from the binder's serviceRef and refreshes the controls. A service with no
     * or an empty playlist gets the list's one; a service already holding the same playlist gives
     * its instance to the list and adapter, so both show the live state. A pending auto-play then
     * starts here, without the stopped-or-paused test setupPlaylistView applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean currentIsPlaylist = currentPlaylist.isSamePlaylist(playlist);
                    if (currentIsPlaylist) {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoStart = false;
                } else if (needsAutoStart) {
                    playTrack(0);
                    needsAutoStart = false;
                }
            }
            updateShuffleButton(shuffleMode());
            updateRepeatButton(repeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService stays set until a new connection or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service, points it at the shared audio_cache.dat, then calls mergeAndDelete
     * with this activity's own file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39265_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoHolder = null;
        }
    };

    /**
     * Stops the blink and leaves the elapsed time visible; does nothing until the time view has
     * been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if ( titleView == null) {
            titleView = (TextView) findViewById( R.id.track_title);
        }
        if ( titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * Looks the view up on first use and keeps it; setTotalTime follows the same pattern.
     */
    private void setCurrentTime(String time) {
        if ( timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById( R.id.time_current);
        }
        if ( timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if ( timeTotalView == null) {
            timeTotalView = (TextView) findViewById( R.id.time_total);
        }
        if ( timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    // Blinks the elapsed-time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips the elapsed-time view between visible and invisible, and only once
            // the view is known.
            if ( timeCurrentView != null ) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's position to the bar and elapsed time, then runs again 1000 ms later
     * while the service is playing; once it stops playing, the chain ends. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Ends without rescheduling when the service or the bar is gone, as after onStop.
            if ( audioService != null && seekBar != null )
            {
                int position = audioService.getPosition();
                if ( position != -1 )
                {
                    seekBar.setProgress( position );
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress( position );
                    setCurrentTime("0:00");
                }
                boolean playing = audioService.isPlaying();
                if ( playing )
                {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Brings the controls in line with the service. Only while it plays this playlist is the bar
     * enabled and filled: maximum from the duration, position and times via TimeFormatter, -1
     * shown as 0:00, and the progress chain started when playing. Otherwise everything returns to
     * the no-track state and the rows are redrawn.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById( R.id.seekbar);
        if ( seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if ( audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when none is set or it shows no_track,
                    // so an error message already shown stays.
                    if ( titleView == null ||
                            statusText == null ||
                            statusText.equals(getString( R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0 );
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the elapsed time
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString( R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
