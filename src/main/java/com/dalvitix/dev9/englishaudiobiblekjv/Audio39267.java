/*
 * Shows a list of audio tracks with player controls (seek bar, play/pause, previous/next, shuffle,
 * repeat) and hands the actual playback to a bound AudioService. The playlist is either built at
 * once from resource arrays or, when those arrays mark it expandable, requested from
 * Audio39267_PlaylistManager through start intents, with the results coming back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the player service and registers the
 * broadcast receivers, and onStop undoes both. While bound, playerConnection and
 * syncServicePlaylist make the activity and the service agree on one Playlist. Shuffle and repeat
 * choices live in a private preferences file and are pushed to both the local and the service
 * playlist. Long-pressing a row leads into a permission chain for using the track as a ringtone,
 * notification or alarm sound, into sharing, or into a track-info dialog filled by background
 * metadata tasks.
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so every PlaylistAdapter it creates is passed this three times.
 */
public class Audio39267
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean firstStart = true;
  /**
   * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it with
   * the key "none".
   */
  private static AndromoActivity.ActivityHelper activityCheck = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  /**
   * Last text put in the title line. It is saved in the bundle and compared with the no_track
   * string to decide whether a new now-playing text may replace it.
   */
  String statusText;
  private AudioService audioService;
  /**
   * Created and registered in onStart, then unregistered and set back to null in onStop; the null
   * check in onStart keeps one start from registering twice.
   */
  private Audio39267.AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private Audio39267.SetRingtoneReceiver setRingtoneReceiver;
  private Audio39267.PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop.
   */
  private Audio39267.CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, saved across recreation and restored by a post in
   * onPrepareDialog; reset to 0 whenever fresh info is shown.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up. It survives
   * recreation through the bundle and makes onCreate treat track info as still pending.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask infoLoadingTask;
  /**
   * Compared with an item's uri in isNewTrackPage to decide whether a live stream needs a fresh
   * info fetch; volatile so a write from one thread is seen by another.
   */
  volatile String lastTrackHtml;
  /**
   * True when the track arrays need the playlist manager. It controls the refresh menu item, the
   * save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to start the first track once both a playlist and the service exist; cleared by
   * playerConnection or refreshAdapter after it is acted on.
   */
  private boolean pendingPlaylistStart;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner is wanted before the menu item exists; onCreateOptionsMenu starts
   * the spinner then.
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps the refresh item; restored from the bundle and set true
   * whenever the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be visible; the dialog's OK and cancel handlers clear
   * it.
   */
  boolean showingTrackInfo;
  /**
   * The list shown on screen. After onServiceConnected or a manager broadcast it may be the very
   * instance the service plays.
   */
  private Playlist currentPlaylist;
  private MetadataLoader trackInfoCallbackItem;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int currentPlayingIndex = -1;
  /**
   * -1 means no pending request. Otherwise 1, 2 or 3 (ringtone, notification, alarm), and this
   * value is also used as the permission request code, so onRequestPermissionsResult can map the
   * reply back.
   */
  private int permissionRequestType = -1;
  /**
   * Playlist position waiting on the permission chain; reset to -1 together with
   * permissionRequestType on every path that ends the request.
   */
  private int permissionRequestTrack = -1;
  /**
   * Overwritten from PodcastPreferences in each onStart.
   */
  private PlayerType playlistMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for the active controls. This starting value remains only when applyToolbarColors finds
   * no toolbar theme and is given -1.
   */
  private int primaryColor = -536870913;
  /**
   * Tint for inactive shuffle and repeat indicators; derived from primaryColor in
   * applyToolbarColors.
   */
  private int secondaryColor = -536870913;
  /**
   * serviceBound is set only in onServiceConnected. serviceBinding marks a bindService call still
   * in progress, so onStart does not bind a second time.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These four flags control which context-menu entries are added and whether
   * onContextItemSelected acts on them; as initialised, only sharing is enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on every blinker tick to alternate the time text's visibility.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created on the thread that builds the activity; background metadata callbacks post their
   * dialog work through it.
   */
  private final Handler uiHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create. It
   * is consumed once by playerConnection or refreshAdapter and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Runs when the player service binds: it stores the service, redraws the controls, and then
   * reconciles playlists. If the service already holds a non-empty copy of the same playlist, the
   * activity takes over the service's instance; if the service holds nothing or an empty list, it
   * is given ours.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Assumes the binder is a ServiceBinder whose serviceRef refers to the AudioService.
      Audio39267.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio39267.this.serviceBound = true;
      Audio39267.this.updatePlayerUi();
      Audio39267.checkAfterPlayerUpdate();
      // Reopening while playback is paused on this playlist makes the time text blink, as the
      // Paused broadcast does.
      if (Audio39267.this.audioService != null && Audio39267.this.isCurrentPlaylistPlaying() && Audio39267.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio39267.blinkTimeText(Audio39267.this);
      }
      if (Audio39267.this.currentPlaylist != null && Audio39267.this.audioService != null)
      {
        Playlist playlist = Audio39267.this.audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0)
        {
          // The service is playing another non-empty playlist: it is left alone, and only the
          // pending-start handling below runs.
          if (Audio39267.this.currentPlaylist.isSamePlaylist(playlist))
          {
            // Sharing one instance keeps the current index and playback state in the list the same
            // as what the service plays.
            Audio39267.this.currentPlaylist = playlist;
            Audio39267.this.audioService.retryCount = 0;
            // checkCacheUpdate always returns false, so auto-resume is switched off here.
            Audio39267.this.audioService.setAutoResume(Audio39267.checkCacheUpdate());
            Audio39267.checkCacheUpdate();
            PlaylistAdapter adapter = (PlaylistAdapter) Audio39267.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it takes ours and will play from it.
          Audio39267.this.audioService.setPlaylist(Audio39267.this.currentPlaylist);
          Audio39267.this.audioService.retryCount = 0;
          Audio39267.this.audioService.setAutoResume(Audio39267.checkCacheUpdate());
        }
        Audio39267.checkCacheUpdate();
        // An explicit index wins over pendingPlaylistStart. For example, a launch with
        // AutoPlayTrack 3 calls playTrack(3), then stores -1 so a later rebind in onStart does not
        // start track 3 again.
        if (Audio39267.this.autoPlayTrackIndex >= 0)
        {
          Audio39267.this.playTrack(Audio39267.this.autoPlayTrackIndex);
          Audio39267.this.autoPlayTrackIndex = -1;
          Audio39267.this.pendingPlaylistStart = false;
        }
        else if (Audio39267.this.pendingPlaylistStart)
        {
          Audio39267.this.playTrack(0);
          Audio39267.this.pendingPlaylistStart = false;
        }
      }
      // Updated after the possible switch to the service's playlist, so the icons show the modes
      // read from preferences.
      Audio39267.updateModeIcons(Audio39267.this);
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
      // null.
      Audio39267.this.serviceBound = false;
    }
  };
  /**
   * Connection to the cache service. On connect it selects the shared cache file and merges the
   * older per-screen file; on disconnect it drops the cache-related callback item.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio39267.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio39267.this.cacheServiceBound = true;
      // changeFile comes before mergeAndDelete, so the merge runs with the new file already
      // selected.
      Audio39267.this.audioCacheService.changeFile("audio_cache.dat");
      Audio39267.this.audioCacheService.mergeAndDelete("Audio39267_cache.dat");
      Audio39267.checkCacheUpdate();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio39267.this.cacheServiceBound = false;
      Audio39267.this.trackInfoCallbackItem = null;
      Audio39267.checkCacheUpdate();
    }
  };
  /**
   * Despite the field name, it blinks the current-time text, not the title. BlinkTimer runs the
   * Runnable on its own schedule, and each run flips visibility once.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio39267.this.currentTimeText != null)
      {
        if (Audio39267.this.titleBlinkVisible) {
          Audio39267.this.currentTimeText.setVisibility(View.VISIBLE);
        } else {
          Audio39267.this.currentTimeText.setVisibility(View.INVISIBLE);
        }
        // Trace: flag false, so the text becomes INVISIBLE and the flag becomes true; the next
        // tick makes it VISIBLE and sets the flag to false.
        Audio39267.this.titleBlinkVisible = !Audio39267.this.titleBlinkVisible;
      }
    }
  });
  /**
   * Progress poll started by updatePlayerUi. It reads the service position, moves the bar and time
   * text, and schedules itself again every 1000 ms only while the service is playing, so pausing
   * or stopping ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio39267.this.audioService != null)
      {
        if (Audio39267.this.seekBar != null)
        {
          int position = Audio39267.this.audioService.getPosition();
          // -1 is the service's "no position" value; the bar gets -1, which ProgressBar clamps to
          // its minimum, and the text shows 0:00.
          if (position != -1)
          {
            Audio39267.this.seekBar.setProgress(position);
            Audio39267.this.setCurrentTimeText(Audio39267.formatTime(position));
          }
          else
          {
            Audio39267.this.seekBar.setProgress(position);
            Audio39267.this.setCurrentTimeText("0:00");
          }
          if (Audio39267.this.audioService.isPlaying()) {
            Audio39267.this.seekBar.postDelayed(Audio39267.this.progressUpdater, 1000L);
          }
          return;
        }
        Audio39267.checkAfterPlayerUpdate();
      }
    }
  };
  
  @Override
  protected final boolean isHelperEnabled()
  {
    // The result decides whether the base activity uses the shared helper for this screen.
    return activityCheck.isEnabled(this, "none");
  }
  
  @Override
  public final String[] getActivityClasses()
  {
    // Class names for the base activity, read from the activity_000_classes array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio39267_activity_title);
  }
  
  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Builds the screen: inflates the control bar from its stub, wires every control to onClick,
   * sets up the list, restores the state saved by onSaveInstanceState, and then gets a playlist,
   * either directly from resources or through the playlist manager.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio39267_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout; applyColors later
      // finds it as R.id.music_controls.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Fields are looked up only if unset, matching the lazy lookups in updatePlayPauseButtons.
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes do not resize the RecyclerView, so it can skip a full relayout.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // True if a track-info dialog was open or a fetch was in progress when the state was saved; it
    // sets the load max age below to 0.
    boolean trackInfoPending;
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      // These keys must match the ones written in onSaveInstanceState.
      this.lastTrackHtml = bundle.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.pendingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // Auto-play is read only when there is no saved bundle, so recreating the activity after
      // rotation does not restart a track.
      this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingPlaylistStart = false;
    // Decides about the playlist only if the manager is not already busy. Otherwise the running
    // load or expand will answer through PlaylistManagerReceiver.
    if (!Audio39267_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39267_track_types, R.array.Audio39267_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Max age 86400000 ms is 24 hours. With a track-info dialog showing or pending it is 0
        // instead, and the manager gets that value in the load intent.
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable: the playlist is built synchronously from the four resource arrays, using
        // the saved shuffle and repeat modes, and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same path that expandPlaylist gives its builder, so both routes describe the same
        // playlist.
        builder.path = "Audio39267/playlist_341749_214224_39267";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39267_track_files, R.array.Audio39267_track_titles, R.array.Audio39267_track_descriptions, R.array.Audio39267_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        this.currentPlaylist = resourceBuilder.build();
        refreshAdapter();
      }
    }
    else
    {
      // With a bundle, the restored playlistExpandable value stands; without one it is computed
      // again.
      if (bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39267_track_types, R.array.Audio39267_track_files);
      }
      // Shows the refresh spinner, or marks it pending if the menu does not exist yet.
      if (Audio39267_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // STREAM_MUSIC makes the volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      // Stores the display rotation at creation time.
      this.lastRotation = defaultDisplay.getRotation();
    }
    // -1 means no explicit colour, so the tint comes from the toolbar theme.
    applyToolbarColors(-1);
  }
  
  /**
   * Works out primaryColor and secondaryColor and tints the controls: play, pause, previous, next
   * and the text views get the primary colour, while shuffle and repeat get the secondary colour
   * as their inactive look. Because -1 is the "use the theme" value, opaque white (0xFFFFFFFF,
   * which is -1) also chooses the theme colour.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else
    {
      this.primaryColor = color;
    }
    // Without a toolbar theme, secondary stays equal to primary.
    this.secondaryColor = this.primaryColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN keeps the icon's shape (its alpha) and replaces its colours with the tint.
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.primaryColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.primaryColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.primaryColor);
    }
  }
  
  /**
   * A backgroundColor of -1 leaves the control bar's background unchanged; foregroundColor goes to
   * applyToolbarColors, where -1 again means the theme colour.
   */
  @Override
  protected final void applyColors(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }
  
  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Reads the player type, binds the player service if no bind is done or in progress, registers
   * the service, ringtone and playlist-manager receivers, and draws the controls for the state
   * known so far.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playlistMode = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceBinding)
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
      // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not running.
      bindService(intent, this.playerConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      // These actions are the ones AudioServiceReceiver checks for.
      IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new Audio39267.AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new Audio39267.SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      // These actions are the ones PlaylistManagerReceiver checks for.
      IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new Audio39267.PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Before the service connects, audioService may be null, and the controls then show the
    // disabled "no track" state.
    updatePlayerUi();
  }
  
  /**
   * Coming back from the background, an expandable playlist is refreshed from the manager's last
   * result: EXPANDED runs a new expand, SAVED reloads the file with a 24-hour max age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio39267_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
   * Saves the list scroll position and playback cursor each time the screen leaves the foreground;
   * refreshAdapter restores the scroll position.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistPosition();
    this.configChanging = false;
  }
  
  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds the service and unregisters all three receivers. The onStart checks rely
   * on the fields being reset to false and null here.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Audio39267_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      // serviceBinding is cleared too; otherwise the next onStart would believe a bind was still
      // in progress and never rebind.
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Dropping these makes updatePlayerUi look up the views again and refresh the title after a
    // restart.
    this.trackTitleText = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * Cancels any running track-info fetch and stops the blinker so no callback works on a destroyed
   * screen.
   */
  @Override
  protected void onDestroy()
  {
    if (this.infoLoadingTask != null)
    {
      this.infoLoadingTask.cancel(true);
      this.infoLoadingTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    this.titleBlinker.stop();
    super.onDestroy();
  }
  
  /**
   * Sets configChanging while the system keeps state across a configuration change; onPause clears
   * it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the track-info state, refresh flags and title under the keys that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastTrackHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the dialog only while it is showing; otherwise the stored
    // trackInfoScrollY is not written to the bundle.
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  /**
   * Asks the manager service to build the full playlist from the resource arrays. The builder with
   * path, modes and owner is handed over through a static setter before startService, so it must
   * be set first. The result arrives as PLAYLIST_EXPANDED, and it is saved to the JSON file
   * because SAVE_AFTER_EXPANDING is true.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39267_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio39267/playlist_341749_214224_39267";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio39267_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39267_track_files);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39267_track_titles);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39267_track_descriptions);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39267_track_types);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39267_playlist.json");
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Shows currentPlaylist in the list, creating the adapter on first use, and scrolls to the saved
   * "listIndex". It then carries out a pending auto-play or first-track start, but only if that
   * does not interrupt other playback.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio39267));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.currentPlaylist);
      }
    }
    // getPreferences is the per-activity file, separate from getPlayerPreferences, which holds the
    // shuffle and repeat modes.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if (this.currentPlaylist != null && this.audioService != null)
    {
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean isServicePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        // && binds tighter than ||: play if the service is stopped, or if it is paused on a
        // different playlist. Something already playing, or paused on this same list, is left
        // alone, and the index is still cleared.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
          playTrack(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        // Nothing pending: return before clearing pendingPlaylistStart, since it is already false.
        if (!this.pendingPlaylistStart) {
          return;
        }
        boolean isServicePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
          playTrack(0);
        }
      }
      this.pendingPlaylistStart = false;
    }
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getString(R.string.Audio39267_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio39267");
  }
  
  /**
   * Moves the local cursor, then, if the adapter has a row at index and the service exists, gives
   * the service this playlist and starts its play action for that index. Without a service only
   * the cursor moves.
   */
  private void playTrack(int index)
  {
    if (this.currentPlaylist != null) {
      this.currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.currentPlaylist);
      this.audioService.retryCount = 0;
      // Retry count is reset and auto-resume turned off, so the explicit play starts cleanly.
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the title view makes updatePlayerUi replace the title with the new now-playing
      // text.
      this.trackTitleText = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // Binds with the same play intent; onServiceConnected will refresh the UI, so the direct
        // update below is skipped.
        bindService(intent, this.playerConnection, 1);
        return;
      }
      updatePlayerUi();
    }
  }
  
  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Applies a repeat mode to the service and the local playlist, updates the icon and stores the
   * enum name. commit writes synchronously, so getRepeatMode reads the new value at once. A null
   * or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.currentPlaylist != null) {
      this.currentPlaylist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Applies a shuffle mode to both playlists. The local one is reshuffled when the mode is
   * SHUFFLE. The service's copy is reshuffled only if its order does not already match the local
   * one, so a shared instance or one already in that order keeps its order.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.currentPlaylist != null)
    {
      this.currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.currentPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist != null ? !servicePlaylist.hasSameOrder(this.currentPlaylist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Reads the saved repeat mode, defaulting to OFF. The playlist and service are asked only when
   * no preferences object is available. An unknown stored name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (this.currentPlaylist != null) {
        repeatMode = this.currentPlaylist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Reads the saved shuffle mode, defaulting to SEQUENTIAL, with the same fallback order and the
   * same valueOf failure on an unknown name as getRepeatMode.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (this.currentPlaylist != null) {
        shuffleMode = this.currentPlaylist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row, plus the playlist's playback state and current index. When
   * no row is fully visible (for example an empty list) the result -1 becomes 0.
   */
  private void savePlaylistPosition()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.currentPlaylist != null)
          {
            editor.putString("playerState", this.currentPlaylist.playbackState.name());
            editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Inflates the options menu, pins the share action, and keeps the refresh item only for
   * expandable playlists. The base class finishes the menu through createOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the action bar.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // Picks up a startRefreshAnimation call made before this menu existed.
      if (this.refreshPending) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }
  
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens, so they follow changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        // OFF and any unlisted mode keep repeat_mode_off checked.
        switch (repeatMode)
        {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Handles the options menu; handled stays 0 for unknown items and also for the shuffle entries,
   * so those still reach the superclass after being applied.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = 1;
        break;
      case R.id.refresh:
        savePlaylistPosition();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio39267_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio39267");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = 1;
        break;
      // Repeat entries act only when a playlist exists; otherwise they fall through to the
      // superclass.
      case R.id.repeat_mode_all:
        if (this.currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.repeat_mode_off:
        if (this.currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.repeat_mode_single:
        if (this.currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      // Share text comes first from the service: its now-playing text unless that is the no_track
      // placeholder, with a remote item's uri appended. Without a service track, the local current
      // item is used. Example: now playing "T" on a remote item with uri U gives listening_to("T")
      // followed by a space and U.
      case R.id.share:
      {
        String text = "";
        if (this.audioService != null && this.audioService.hasTrack())
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        }
        else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1)
        {
          text = getNowPlayingText(this.currentPlaylist.getCurrentItem());
        }
        // When nothing produced text, the fallback names the list entry at currentPlayingIndex
        // through ListNames.
        String shareText = text.length() == 0 ? getString(R.string.listening_to, ListNames.getName(this, this.currentPlayingIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = 1;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = 0;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = 0;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = 1;
        break;
      default:
        handled = 0;
        break;
    }
    return handled != 0 || super.onOptionsItemSelected(item);
  }
  
  private boolean isCurrentPlaylistPlaying()
  {
    // True only when the service exists and holds the same playlist as this screen; most UI
    // updates and broadcast handling depend on this check.
    return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
  }
  
  /**
   * Builds a track's long-press menu. The group id carries the action (1 ringtone, 2 notification,
   * 3 alarm, 4 share, 6 info) and the item id carries the list position, and onContextItemSelected
   * decodes both.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position))
    {
      AudioItem item = this.currentPlaylist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with a phone radio, matching the check in setAsSound.
      if (this.ringtoneAllowed && isPhoneDevice()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Dispatches context actions by group id, with the item id as the track index. Groups 1 to 3
   * need the write-settings permission first and then storage. Handled groups return true; unknown
   * groups and item id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean updated = false;
        switch (groupId)
        {
          case 1:
            if (this.ringtoneAllowed)
            {
              // If the system settings can already be written, go straight to the storage
              // permission step; otherwise the settings dialog starts the chain and
              // onActivityResult continues it.
              if (canWriteSettings())
              {
                requestStoragePermissionAndSet(1, itemId);
                break;
              }
              requestSettingsPermissionAndSet(1, itemId);
            }
            break;
          case 2:
            if (this.notificationSoundAllowed)
            {
              if (canWriteSettings())
              {
                requestStoragePermissionAndSet(2, itemId);
                break;
              }
              requestSettingsPermissionAndSet(2, itemId);
            }
            break;
          case 3:
            if (this.alarmSoundAllowed)
            {
              if (canWriteSettings())
              {
                requestStoragePermissionAndSet(3, itemId);
                break;
              }
              requestSettingsPermissionAndSet(3, itemId);
            }
            break;
          case 4:
            if (this.shareAllowed)
            {
              if (this.currentPlaylist != null)
              {
                AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                if (audioItem != null)
                {
                  String text = getNowPlayingText(audioItem);
                  String shareText = text.length() == 0 ? getString(R.string.listening_to, ListNames.getName(this, this.currentPlayingIndex)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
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
              if (intent != null) {
                startActivity(intent);
              }
            }
            break;
          // Download and then play: builds a PendingIntent that plays this index with playlist id,
          // manager prefix and title, plus a nested one that reloads the playlist JSON. Each
          // PendingIntent gets its own IdGenerator request code, so they do not replace each
          // other.
          case 11:
            if (this.currentPlaylist != null)
            {
              AudioItem audioItem = this.currentPlaylist.getItem(itemId);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
              {
                int requestCode = IdGenerator.next();
                Playlist playlist = this.currentPlaylist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39267_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                }
                Intent loadIntent = Audio39267_PlaylistManager.createLoadIntent(this, "Audio39267_playlist.json");
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null)
                {
                  // A connected cache service is called directly; otherwise a DOWNLOAD intent with
                  // AUTOPLAY true carries the same PendingIntent.
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                  }
                  getEventName();
                  getString(R.string.Audio39267_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio39267");
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          // Download only: the same routing as group 11 but with AUTOPLAY false and no play
          // intent; live streams and non-downloadable items are skipped.
          case 12:
            if (this.currentPlaylist != null)
            {
              AudioItem audioItem = this.currentPlaylist.getItem(itemId);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.download(audioItem.uri);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          // Cancelling needs a connected cache service; without one nothing happens.
          case 13:
            if (this.currentPlaylist != null && this.audioCacheService != null)
            {
              AudioItem audioItem = this.currentPlaylist.getItem(itemId);
              if (audioItem != null) {
                this.audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;
          case 14:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio39267_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39267");
            break;
          case 15:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio39267_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39267");
            break;
          // Pause and stop (16, 17) act only when the service is playing this playlist and the row
          // is its current track, so long-pressing another row cannot pause the playing one.
          case 16:
            if (this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId))
            {
              this.audioService.retryCount = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
          case 17:
            if (this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId))
            {
              this.audioService.retryCount = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
          // Restart from zero: the current track is seeked to 0 and its saved progress cleared;
          // for any other row only the saved progress is cleared, and that needs the cache
          // service. Rows are redrawn only if something changed.
          case 18:
            if (this.audioService != null && this.currentPlaylist != null)
            {
              if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId))
              {
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress2(this.currentPlaylist.getUri(itemId), 0);
                }
                updated = true;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setProgress2(this.currentPlaylist.getUri(itemId), 0);
                updated = true;
              }
              if (updated)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19:
            if (this.currentPlaylist != null)
            {
              AudioItem audioItem = this.currentPlaylist.getItem(itemId);
              if (audioItem != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteCachedFile(audioItem.uri);
                }
                else
                {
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
      }
      else if (this.currentPlaylist != null)
      {
        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          // onPrepareDialog for id 3 reads this item to choose how its info is fetched.
          this.pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Records the request, then checks storage permission. If it is missing, it shows a rationale
   * dialog when the system asks for one, or requests directly, using type as the request code. If
   * it is granted, it sets the sound at once. Types map to ringtone kinds 1, 2 and 4, matching
   * getMediaTypeName.
   */
  private void requestStoragePermissionAndSet(int type, int track)
  {
    this.permissionRequestType = type;
    this.permissionRequestTrack = track;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio39267.this.permissionRequestType = -1;
                Audio39267.this.permissionRequestTrack = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The stored type becomes the request code, so onRequestPermissionsResult knows
                // which sound to set.
                ActivityCompat.requestPermissions(Audio39267.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio39267.this.permissionRequestType);
                return;
              default:
                Audio39267.this.permissionRequestType = -1;
                Audio39267.this.permissionRequestTrack = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio39267.this.permissionRequestType = -1;
            Audio39267.this.permissionRequestTrack = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    switch (type)
    {
      case 1:
        setAsSound(track, 1);
        break;
      case 2:
        setAsSound(track, 2);
        break;
      case 3:
        setAsSound(track, 4);
        break;
      default:
        break;
    }
    // Done synchronously, so the pending request is cleared right away.
    this.permissionRequestType = -1;
    this.permissionRequestTrack = -1;
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // One click listener serves both buttons and tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * The request code is the sound type from requestStoragePermissionAndSet. An empty grantResults
   * array, as happens when the request is interrupted, counts as denied. The pending state is
   * cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.permissionRequestTrack, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.permissionRequestTrack, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.permissionRequestTrack, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.permissionRequestType = -1;
    this.permissionRequestTrack = -1;
  }
  
  /**
   * Explains why writing system settings is needed; OK opens the system screen for this package
   * with request code 50, which onActivityResult waits for.
   */
  private void requestSettingsPermissionAndSet(int type, int track)
  {
    this.permissionRequestType = type;
    this.permissionRequestTrack = track;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio39267.this.permissionRequestType = -1;
            Audio39267.this.permissionRequestTrack = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
            Audio39267.this.startActivityForResult(intent, 50);
            return;
          }
          default:
            Audio39267.this.permissionRequestType = -1;
            Audio39267.this.permissionRequestTrack = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio39267.this.permissionRequestType = -1;
        Audio39267.this.permissionRequestTrack = -1;
      }
    });
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 (M) the permission is granted at install time, so this reports true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * Can be called from a background callback: it clears the fetch state, then on the UI thread
   * replaces the progress dialog with a filled track-info dialog. The analytics label depends on
   * whether the uri differs from lastTrackHtml.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.infoLoadingTask = null;
    this.pendingTrackInfoItem = null;
    if (this.uiHandler != null) {
      this.uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio39267.this.removeDialog(3);
          Audio39267.fillTrackInfo(Audio39267.this, item, info);
          Audio39267.this.trackInfoScrollY = 0;
          Audio39267.this.showingTrackInfo = true;
          Audio39267.this.showDialog(2);
          if (Audio39267.this.isNewTrackPage(item.uri))
          {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }
  
  private boolean isNewTrackPage(String uri)
  {
    // A null uri counts as not new; with lastTrackHtml null, any non-null uri counts as new.
    return uri != null && !uri.equals(this.lastTrackHtml);
  }
  
  /**
   * Creates dialog 2 (track info, whose view is kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState) and dialog 3 (an indeterminate progress dialog whose cancel aborts the
   * running fetch).
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            Audio39267.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Audio39267.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling does nothing unless a fetch task is running.
            if (Audio39267.this.infoLoadingTask != null)
            {
              Audio39267.this.infoLoadingTask.cancel(true);
              Audio39267.this.infoLoadingTask = null;
              Audio39267.this.pendingTrackInfoItem = null;
              Audio39267.this.removeDialog(3);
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
  
  /**
   * Dialog 2 gets its fields filled; each optional section (artist, album, year, stream stats,
   * description) is shown only when its text is non-empty, and its heading and divider are hidden
   * with it. Dialog 3 starts the fetch that later replaces it.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty or missing title shows the track_has_no_title text.
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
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
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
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
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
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
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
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
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the dialog has laid out its content; scrolling
              // earlier could be clamped to zero height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio39267.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        // Live streams fetch stream info only when the uri differs from lastTrackHtml; otherwise
        // the dialog opens with empty stream info.
        if (item.type.isLiveStream())
        {
          if (isNewTrackPage(item.uri))
          {
            this.pendingTrackInfoItem = item;
            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(ShoutcastInfo info)
              {
                Audio39267.this.showTrackInfo(item, info);
              }
            };
            // Results reach showTrackInfo through ShowTrackInfoDownloadListener; keeping the task
            // in infoLoadingTask lets the cancel handler and onDestroy stop it.
            StreamInfoTask streamTask = new StreamInfoTask(new ShowTrackInfoDownloadListener(this, item));
            this.infoLoadingTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        // Metadata callback for file and asset tracks; it may run off the UI thread, so the dialog
        // swap is posted to uiHandler.
        MetadataListener tagListener = new MetadataListener()
        {
          @Override
          public void onMetadataLoaded(final TrackMetadata metadata)
          {
            Audio39267.this.infoLoadingTask = null;
            Audio39267.this.pendingTrackInfoItem = null;
            if (Audio39267.this.uiHandler != null) {
              Audio39267.this.uiHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio39267.this.removeDialog(3);
                  Audio39267.fillTrackInfo(Audio39267.this, item, null);
                  // A non-empty metadata title replaces the item title. Artist, album and year
                  // come from metadata or become "" when none was found, which hides their
                  // sections.
                  if (metadata != null && metadata.title.length() > 0) {
                    Audio39267.this.trackInfoTitle = metadata.title;
                  }
                  Audio39267.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                  Audio39267.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                  Audio39267.this.trackInfoYear = metadata != null ? metadata.year : "";
                  Audio39267.this.trackInfoScrollY = 0;
                  Audio39267.this.showingTrackInfo = true;
                  Audio39267.this.showDialog(2);
                }
              });
            }
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          this.infoLoadingTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
            // Assets are read from the playlist folder: folder "audio" with uri "a.mp3" opens
            // "audio/a.mp3", and a null or empty folder opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the dialog still appears, showing only the item's own
            // title and description.
            e.printStackTrace();
            this.infoLoadingTask = null;
            this.pendingTrackInfoItem = null;
            if (this.uiHandler != null) {
              this.uiHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio39267.this.removeDialog(3);
                  Audio39267.fillTrackInfo(Audio39267.this, item, null);
                  Audio39267.this.trackInfoScrollY = 0;
                  Audio39267.this.showingTrackInfo = true;
                  Audio39267.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        FileInfoTask fileTask = new FileInfoTask(tagListener);
        this.infoLoadingTask = fileTask;
        fileTask.execute(new String[] { item.uri });
        return;
      }
      // No pending item, for example after a cancel: the progress dialog is removed and an error
      // toast shown.
      if (this.uiHandler != null) {
        this.uiHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio39267.this.removeDialog(3);
            Toast.makeText(Audio39267.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
      }
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }
  
  /**
   * Code 50 is the return from the write-settings screen. If writing is now allowed and a request
   * is still pending, the chain goes on to the storage step; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.permissionRequestType != -1 && this.permissionRequestTrack != -1) {
          requestStoragePermissionAndSet(this.permissionRequestType, this.permissionRequestTrack);
        }
      }
      else
      {
        this.permissionRequestType = -1;
        this.permissionRequestTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private boolean isPhoneDevice()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means the device has no phone
    // radio.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Checks the conditions and hands the track to SetRingtoneService. External storage must be
   * mounted, the index valid and the item not a live stream, and a ringtone (type 1) needs a phone
   * radio. Each failure shows its own toast.
   */
  private void setAsSound(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.currentPlaylist != null)
      {
        AudioItem item;
        if (this.currentPlaylist.isValidIndex(index)) {
          item = this.currentPlaylist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneDevice() && ringtoneType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Maps 4 to alarm, 1 to ringtone and 2 to notification sound; any other value throws
   * IllegalArgumentException.
   */
  private String getMediaTypeName(int ringtoneType)
  {
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
        case 1:
          return getString(R.string.ringtone);
        case 2:
          return getString(R.string.notification_sound);
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(R.string.alarm_sound);
  }
  
  /**
   * Builds the share text inside listening_to: the title with any of artist, album and year in
   * brackets, comma-separated. Example: title "T", artist "A", no album, year "Y" gives "T (A,
   * Y)". Remote items add a space and the uri. Without a title the uri alone is used, or "" if it
   * is also empty.
   */
  private String getNowPlayingText(AudioItem item)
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
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        // Here the title is non-empty, so a remote item always gets the title, a space and the
        // uri.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Handles the control buttons. Play resumes at the playlist's current index (or 0). Previous and
   * next go to the service when it is playing this playlist, and otherwise only move the local
   * cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
   * OFF, each with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          // Play first gives the service this playlist, so the play button always plays the list
          // shown here.
          this.audioService.setPlaylist(this.currentPlaylist);
          this.audioService.retryCount = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
          intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio39267_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio39267");
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isCurrentPlaylistPlaying())
          {
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.currentPlaylist != null)
          {
            this.currentPlaylist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isCurrentPlaylistPlaying())
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.currentPlaylist != null)
          {
            this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
          {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              return;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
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
  
  /**
   * Expands the refresh item's action view as a spinner. If the menu is not built yet, it records
   * refreshPending so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.refreshPending = false;
      return;
    }
    this.refreshPending = true;
  }
  
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshPending = false;
  }
  
  /**
   * Looks up the seek bar again and redraws the controls. When the service plays this playlist it
   * fills in max, position, times and title, starts the 1-second poll and attaches a seek
   * listener. Otherwise everything goes to a disabled "no track" state and the rows are redrawn.
   */
  private void updatePlayerUi()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && isCurrentPlaylistPlaying())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when the view was cleared, nothing was stored, or it shows
          // the no_track placeholder, so an error text already set stays.
          if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          // A duration of -1 means the service does not know it yet, so 0:00 is shown.
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while this playlist is the one in the service;
            // otherwise only the time text follows the thumb.
            if (fromUser && Audio39267.this.audioService != null)
            {
              if (Audio39267.this.isCurrentPlaylistPlaying()) {
                Audio39267.this.audioService.seekTo(progress);
              }
              Audio39267.this.setCurrentTimeText(Audio39267.formatTime(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      // This stops the blinker and makes the time text visible again.
      startTitleBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Asks the manager to load the saved JSON with the given max age. PlaylistManagerReceiver
   * handles the LOADED and NOT_LOADED replies, and on NOT_LOADED it falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.action.LOAD", null, this, Audio39267_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39267_playlist.json");
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  private void savePlaylistToFile()
  {
    Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.action.SAVE", null, this, Audio39267_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39267_playlist.json");
    // The playlist goes to the manager through the static setter before the SAVE intent is sent.
    Audio39267_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
    startService(intent);
  }
  
  /**
   * Exactly one of play and pause is visible. Pause shows only when the service reports playing
   * and is playing this playlist, so playback of another list leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * SEQUENTIAL and unknown modes show the shuffle icon in the secondary colour; SHUFFLE keeps the
   * current drawable and uses the primary colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
   * primary, and ALL_TRACKS the plain icon in primary.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * Reuses one Toast, so quick repeated toggles replace its text instead of queueing toasts.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeText == null) {
      this.totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeText != null) {
      this.totalTimeText.setText(text);
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeText == null) {
      this.currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeText != null) {
      this.currentTimeText.setText(text);
    }
  }
  
  private void setTrackTitle(String text)
  {
    // statusText is stored even when the view is missing, so it is still saved in the bundle and
    // used in later comparisons.
    this.statusText = text;
    if (this.trackTitleText == null) {
      this.trackTitleText = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleText != null) {
      this.trackTitleText.setText(text);
    }
  }
  
  private void startTitleBlink()
  {
    if (this.titleBlinker != null && this.currentTimeText != null)
    {
      this.titleBlinker.stop();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }
  }
  
  static boolean isCurrentTrackFileCached(Audio39267 audio, String fileName)
  {
    // True only when a cache service is connected, the file name is non-empty and a file exists at
    // the path the service gives for it.
    return audio.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * Fills the track-info fields from the item and, for real stream info, adds the stream song
   * title under the item title (separated by two line breaks) and a block of status, listeners,
   * peak, max and bitrate lines. Artist, album and year are always cleared, and the metadata
   * callback may set them afterwards.
   */
  static void fillTrackInfo(Audio39267 audio, AudioItem item, ShoutcastInfo info)
  {
    // ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as "no
    // info".
    if (info != null && info != ShoutcastInfo.empty())
    {
      String property = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        audio.trackInfoTitle = item.title + property + property + info.getSongTitle();
      } else {
        audio.trackInfoTitle = item.title;
      }
      audio.trackInfoShoutcast = new StringBuilder()
          .append(audio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
          .append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
          .append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(property)
          .append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(property)
          .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      audio.trackInfoTitle = item.title;
      audio.trackInfoShoutcast = "";
    }
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoDescription = item.description;
  }
  
  static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }
  
  /**
   * Also looks up the seek bar if the field was cleared in onStop.
   */
  static void resetSeekBar(Audio39267 audio)
  {
    if (audio.seekBar == null) {
      audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
    }
    if (audio.seekBar != null) {
      audio.seekBar.setProgress(0);
    }
    audio.setCurrentTimeText("0:00");
  }
  
  static void blinkTimeText(Audio39267 audio)
  {
    if (audio.titleBlinker != null) {
      audio.titleBlinker.start();
    }
  }
  
  /**
   * Hands a newly loaded playlist to the service, carrying over the service's position. If the
   * service's list differs in content but is the same playlist, its current item is found in the
   * new list (by the service's own index if that still matches, otherwise by item, then by uri).
   * The playback state is then copied and the service switches to the new list.
   */
  static void syncServicePlaylist(Audio39267 audio, Playlist playlist)
  {
    if (audio.audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audio.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        if (!servicePlaylist.matches(audio.currentPlaylist))
        {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            // A different playlist: the service keeps its own list and is not updated.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Trace: the service index is 4 and its item 4 equals the playing item, so index 4 is
          // kept. If index were -1, the new list is searched, first for the item, then for its
          // uri.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem()))
          {
            AudioItem item = audio.audioService.getCurrentItem();
            if (item != null)
            {
              index = playlist.indexOf(item);
              if (index == -1) {
                index = playlist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playbackState = audio.audioService.getState();
      }
      audio.audioService.setPlaylist(playlist);
      audio.audioService.retryCount = 0;
    }
  }
  
  /**
   * Redraws both indicators from the stored preferences.
   */
  static void updateModeIcons(Audio39267 audio)
  {
    audio.updateShuffleIcon(audio.getPlaylistMode());
    audio.updateRepeatIcon(audio.getRepeatMode());
  }
  
  /**
   * These hooks return fixed values. checkCacheUpdate's false is what the playlist connection
   * passes to setAutoResume; the other results are ignored by their callers.
   */
  static boolean checkBeforePlayerUpdate()
  {
    return true;
  }
  
  static boolean checkAfterPlayerUpdate()
  {
    return false;
  }
  
  static boolean checkNowPlayingUpdate()
  {
    return true;
  }
  
  static boolean checkCacheUpdate()
  {
    return false;
  }
  
  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }
  
  /**
   * Overridden with an empty body, so the superclass's handling is not run.
   */
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist with the
   * stored modes, sync it into the service and redraw; NOT_LOADED starts an expand; an ERROR for
   * expanding stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // Evaluated before currentPlaylist is replaced, so it compares the service with the old
        // list. The service is updated directly only if it exists and holds nothing or that same
        // playlist.
        if (Audio39267.this.audioService == null
            || Audio39267.this.audioService.getPlaylist() != null && !Audio39267.this.audioService.getPlaylist().isSamePlaylist(Audio39267.this.currentPlaylist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio39267.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio39267.this.getPlaylistMode();
        Playlist playlist = Audio39267_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio39267.this.currentPlaylist = playlist;
          Audio39267.this.currentPlaylist.repeatMode = repeatMode;
          Audio39267.this.currentPlaylist.shuffleMode = shuffleMode;
          Audio39267.syncServicePlaylist(Audio39267.this, Audio39267.this.currentPlaylist);
          Audio39267.this.refreshAdapter();
          Audio39267.updateModeIcons(Audio39267.this);
          // Saved straight after loading, so the stored file holds the list with the modes just
          // applied.
          Audio39267.this.savePlaylistToFile();
          if (updateService)
          {
            Audio39267.this.audioService.setPlaylist(Audio39267.this.currentPlaylist);
            Audio39267.this.audioService.retryCount = 0;
          }
          Audio39267.checkBeforePlayerUpdate();
          Audio39267.this.updatePlayerUi();
          Audio39267.checkAfterPlayerUpdate();
          if (Audio39267.this.audioService != null && Audio39267.this.isCurrentPlaylistPlaying()
              && Audio39267.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio39267.blinkTimeText(Audio39267.this);
          }
          Audio39267.checkCacheUpdate();
        }
        return;
      }
      if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio39267.this.expandPlaylist();
        return;
      }
      if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (Audio39267.this.audioService == null
            || Audio39267.this.audioService.getPlaylist() != null && !Audio39267.this.audioService.getPlaylist().isSamePlaylist(Audio39267.this.currentPlaylist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio39267.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio39267.this.getPlaylistMode();
        Playlist playlist = Audio39267_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio39267.this.currentPlaylist = playlist;
          Audio39267.this.currentPlaylist.repeatMode = repeatMode;
          Audio39267.this.currentPlaylist.shuffleMode = shuffleMode;
          Audio39267.syncServicePlaylist(Audio39267.this, Audio39267.this.currentPlaylist);
          Audio39267.this.refreshAdapter();
          Audio39267.updateModeIcons(Audio39267.this);
          if (updateService)
          {
            Audio39267.this.audioService.setPlaylist(Audio39267.this.currentPlaylist);
            Audio39267.this.audioService.retryCount = 0;
          }
          Audio39267.checkCacheUpdate();
        }
        // The spinner stops even if the manager returned no playlist.
        Audio39267.this.stopRefreshAnimation();
        return;
      }
      // The first test can only pass when the second does, so this branch handles ERROR alone;
      // PLAYLIST_SAVED needs no action.
      if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusExtra = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          // valueOf throws IllegalArgumentException for a status name it does not know.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              Audio39267.this.stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * Its only effect is calling checkCacheUpdate.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Audio39267.checkCacheUpdate();
    }
  }
  
  /**
   * Follows the player service's broadcasts, but only while the service is playing this playlist;
   * broadcasts about another list are ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio39267.this.isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
        // A missing state extra makes valueOf throw NullPointerException, and an unknown one
        // IllegalArgumentException.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (Audio39267.this.audioService != null) {
              Audio39267.this.setTrackTitle(Audio39267.this.audioService.getNowPlayingText());
            }
            Audio39267.this.updatePlayPauseButtons(true);
            Audio39267.this.startTitleBlink();
            if (Audio39267.this.seekBar != null) {
              Audio39267.this.seekBar.setProgress(0);
            }
            Audio39267.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            Audio39267.resetSeekBar(Audio39267.this);
            Audio39267.this.updatePlayPauseButtons(false);
            Audio39267.this.startTitleBlink();
            // On stop the title is blanked unless it already shows the no_track placeholder.
            if (Audio39267.this.statusText != null
                && !Audio39267.this.statusText.equals(Audio39267.this.getString(R.string.no_track))) {
              Audio39267.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio39267.checkBeforePlayerUpdate();
            Audio39267.this.updatePlayerUi();
            Audio39267.this.updatePlayPauseButtons(true);
            Audio39267.this.startTitleBlink();
            break;
          case Paused:
            Audio39267.this.updatePlayPauseButtons(false);
            Audio39267.blinkTimeText(Audio39267.this);
            break;
          default:
            break;
        }
        // Every state change redraws the rows so their play-state markers follow the service.
        RecyclerView.Adapter adapter = Audio39267.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
      {
        // Without a seek bar (cleared in onStop) the position is dropped.
        if (Audio39267.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
          Audio39267.this.seekBar.setProgress(position);
          Audio39267.this.setCurrentTimeText(Audio39267.formatTime(position));
          return;
        }
        Audio39267.checkAfterPlayerUpdate();
        return;
      }
      if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        Audio39267.checkNowPlayingUpdate();
        String nowPlaying = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0)
        {
          // A new text that arrives while stopped blanks the title unless it shows no_track; an
          // empty or missing text puts the no_track placeholder in.
          if (Audio39267.this.audioService != null && Audio39267.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Audio39267.this.statusText != null
              && !Audio39267.this.statusText.equals(Audio39267.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = Audio39267.this.getString(R.string.no_track);
        }
        Audio39267.this.setTrackTitle(nowPlaying);
        return;
      }
      // As in PlaylistManagerReceiver, this reduces to ERROR alone; TRACK_CHANGED changes nothing
      // here.
      if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
          && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio39267.this.setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Background pass over the playlist that brings cache records into line with the files on disk
   * and the player's state. It returns whether any record changed, and onPostExecute then redraws
   * the rows unless the task was cancelled. It reads this.activity, so that field must be set
   * before execute.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio39267 activity;
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && this.activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.currentPlaylist;
      boolean changed = false;
      // Needs both a playlist and a connected cache service; otherwise it reports no change.
      if (playlist != null && this.activity.audioCacheService != null)
      {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isActivePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // For a list the service is not playing, an empty placeholder item is used as the
          // comparison target.
          AudioItem currentItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = this.activity.currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  // A record flagged cached loses its flag when caching is off or its file is
                  // missing.
                  if (!(cachingEnabled && Audio39267.isCurrentTrackFileCached(this.activity, cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cachingEnabled && Audio39267.isCurrentTrackFileCached(this.activity, cacheItem.fileName)) {
                    this.activity.audioCacheService.setFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued items that are downloadable and not live streams
                // are downloaded.
                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent))
                {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current row gets STREAMING, PLAYING or PAUSED from the player. Any
              // other player state skips the row without counting it as a change.
              if (isActivePlaylist && isCurrent)
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player service only the cached flags are reconciled; play states are left as
          // they are.
          int count = this.activity.currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = this.activity.currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  // A cached file still present with caching on needs no change, so the row is
                  // skipped before changed is set.
                  if (cachingEnabled && Audio39267.isCurrentTrackFileCached(this.activity, cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && Audio39267.isCurrentTrackFileCached(this.activity, cacheItem.fileName)) {
                    this.activity.audioCacheService.setFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.currentPlaylist != null)
      {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
  }
}
