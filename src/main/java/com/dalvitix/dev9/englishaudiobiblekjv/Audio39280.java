/*
 * Audio player screen that lists a fixed set of tracks from resource arrays, drives a bound
 * AudioService through intents, and mirrors its state in a control bar with play/pause, seek bar,
 * time labels and shuffle/repeat indicators. In onCreate the playlist is either built in place
 * from the arrays or, when Playlist.isExpandable says so, requested from
 * Audio39280_PlaylistManager, whose answers arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and registers the receivers; onStop may save
 * the playlist, then unbinds and unregisters them. The screen and the service can each hold a
 * Playlist, and isCurrentPlaylistPlaying compares the two; most UI updates and service broadcasts
 * take effect only while they match. Shuffle and repeat modes live in shared preferences and are
 * pushed into both playlists, while a per-track context menu offers track info, sharing, cache
 * actions and setting a track as a phone sound after a chain of permission steps.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control-bar buttons and as the PlaylistAdapter item-click and
 * context-menu listener, so taps on list rows and on the bar all land in this one instance.
 */
public class Audio39280 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * Shared by every instance of the screen; isHelperEnabled asks it with this activity and the key
   * "none".
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  private static boolean firstLaunch = true;

  /**
   * Read only as the ListNames.getName argument when the share text falls back to the list name.
   */
  int listPosition = -1;
  /**
   * Bound playback service, set in onServiceConnected and cleared in onDestroy; it is null until
   * the first bind completes, so most uses check it first.
   */
  private AudioService audioService;
  /**
   * The screen's own track list. When the service already holds the same list, onServiceConnected
   * swaps this field to the service's instance so both share one current index and state.
   */
  private Playlist playlist;
  /**
   * True when the track arrays are expanded through Audio39280_PlaylistManager instead of being
   * built in place; it selects the load, save and refresh paths in onCreate, onRestart and onStop
   * and survives rotation through the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the playlist and the service exist; onServiceConnected or
   * refreshPlaylistView consumes and clears it, whichever finds both ready first.
   */
  private boolean pendingPlay;
  /**
   * Background task fetching track info for dialog 3; cancelled when the progress dialog is
   * cancelled and in onDestroy, and cleared by showTrackInfo when it reports back.
   */
  TrackInfoTask metadataTask;
  /**
   * Item whose info is being fetched. It is saved as a Parcelable, so after a rotation
   * onPrepareDialog for dialog 3 can start the fetch again for the same item.
   */
  AudioItem pendingItem;
  /**
   * Menu group (1 ringtone, 2 notification, 3 alarm) of a sound request waiting on a permission
   * step; -1 means none. The same value serves as the permission request code.
   */
  private int pendingType = -1;
  /**
   * Track index paired with pendingType; both are reset to -1 together on every outcome of the
   * permission flow.
   */
  private int pendingTrack = -1;
  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Single reused toast, created on the first showToast call.
   */
  private Toast toast = null;
  /**
   * Set when the activity is retained across a configuration change and reset in the next onPause.
   */
  private boolean configChanging;
  /**
   * Stream URL that isNewPage compares against to skip a fresh stream fetch; kept across rotation
   * under the key "LastBad7Html".
   */
  volatile String lastBadPage;
  /**
   * Tint for active controls and labels. It keeps this initial value until applyToolbarColors
   * assigns one, which happens only when a color is passed in or the toolbar theme attribute
   * resolves.
   */
  private int activeColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators while off; applyToolbarColors first sets it equal
   * to activeColor and then to the theme's secondary color when the theme resolves.
   */
  private int inactiveColor = -536870913;
  /**
   * Set when bindService is called and cleared in onStop together with serviceBound; onStart binds
   * only when both are false, so a bind already in flight is not repeated.
   */
  private boolean serviceBinding = false;
  /**
   * These flags gate the sound and share entries: each is added in onCreateItemContextMenu and
   * acted on in onContextItemSelected only while its flag is true. Sharing starts enabled, the
   * three sound types start disabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share action from the options menu.
   */
  private boolean shareMenuVisible = true;
  /**
   * Phase of the paused-time blink: the blink runnable shows the current time when true, hides it
   * when false, then flips the value.
   */
  private boolean blinkOn = false;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
   * compare it with the no_track string to decide whether a stopped player should blank the title.
   */
  private String statusText;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from the
   * info task callbacks run on the main looper.
   */
  private final Handler handler = new Handler();
  /**
   * Remembers a request to show refresh progress made before the options menu existed;
   * onCreateOptionsMenu replays it once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  private int controlsColor;
  /**
   * Display rotation captured in onCreate; stays -1 if no display is returned.
   */
  private int displayRotation = -1;
  /**
   * Track to play once playback is possible, read from the "AutoPlayTrack" extra only on a fresh
   * start so a rotation does not replay it; -1 means none, and it is cleared after the first
   * attempt.
   */
  private int autoPlayTrack = -1;
  protected RecyclerView list;
  protected LinearLayoutManager layoutManager;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView titleView;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog, saved while the dialog is up and reapplied after
   * its description is filled in; showTrackInfo resets it to 0 for new info.
   */
  int trackInfoScrollY;
  /**
   * Whether the options menu keeps its refresh item; set true whenever the playlist is found to be
   * expandable.
   */
  private boolean needRefresh;
  /**
   * Refresh item found in onCreateOptionsMenu; null before the menu is built or when the item was
   * removed.
   */
  private MenuItem refreshItem;
  private boolean serviceBound = false;
  /**
   * The three local receivers exist only between onStart and onStop; non-null means registered
   * with broadcastManager.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  private MetadataLoader activeLoader;
  /**
   * Connection for AudioService. After binding it reconciles the activity's playlist with the one
   * the service already holds, then runs any queued auto-play.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName classname, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder; the service instance is read from its
      // serviceRef and may come back null, which the later checks allow for.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      // Refreshes the controls as soon as the service is known, before the playlists are
      // reconciled.
      updatePlaybackUI();
      // A session paused on this same playlist resumes the blinking time display that marks the
      // pause.
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkTask != null)
        {
          blinkTask.start();
        }
      }
      // Playlist handoff: a service with no tracks takes this screen's list; a service already on
      // the same list keeps its instance and the screen adopts it; a service on a different list
      // is left alone.
      if (!(playlist == null) && !(audioService == null))
      {
        Playlist otherPlaylist = audioService.getPlaylist();
        // A null service playlist and one of size 0 are treated alike.
        if ((otherPlaylist == null) || (otherPlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(otherPlaylist))
        {
          // Adopting the service's instance keeps one current index and playback state for screen
          // and service; the adapter is pointed at the same object so the list renders from it.
          playlist = otherPlaylist;
          audioService.retryCount = 0;
          audioService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(otherPlaylist);
          }
        }
        // Auto-play takes precedence over pendingPlay; both are consumed here so
        // refreshPlaylistView will not start them a second time.
        if (autoPlayTrack >= 0)
        {
          playTrackIndex(autoPlayTrack);
          autoPlayTrack = -1;
          pendingPlay = false;
        }
        else if (pendingPlay)
        {
          playTrackIndex(0);
          pendingPlay = false;
        }
      }
      // Indicators are redrawn from the stored shuffle and repeat preferences.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName classname)
    {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Connection for AudioCacheService; the context-menu cache actions call cacheService directly
   * while it is set and send intents to the service otherwise.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName classname, IBinder binder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      // Switches the service to the file audio_cache.dat first and then passes this screen's
      // Audio39280_cache.dat to mergeAndDelete, in that order.
      cacheService.changeFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio39280_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName classname)
    {
      cacheBound = false;
      // activeLoader is cleared with the connection; cacheService itself keeps its last reference.
      activeLoader = null;
    }
  };
  /**
   * Blinks the current-time label while playback is paused: started on a Paused state and on
   * reconnecting to a paused session, stopped by resetTimeBlink and in onDestroy.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Does nothing until currentTimeView has been looked up by setCurrentTimeText.
      if (currentTimeView != null) {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Ticks the seek bar and current time once a second while the service plays. It re-posts itself
   * only while isPlaying is true, so a pause or stop ends the loop after one more tick, and
   * nulling seekBar in onStop ends it at the next run.
   */
  private Runnable progressUpdater = new Runnable()
  {

    @Override
    public final void run()
    {
      if (!(audioService == null))
        if (!(seekBar == null))
        {
          int currentSeekPosition = audioService.getPosition();
          // -1 marks an unknown position; the bar is given -1, which SeekBar clamps to its
          // minimum, and the label shows 0:00.
          if (currentSeekPosition != -1)
          {
            seekBar.setProgress(currentSeekPosition);
            setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
          }
          else
          {
            seekBar.setProgress(currentSeekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            // Posted on the seek bar view, so the next tick runs on the main thread.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
    }

  };

  /**
   * Delegates to the shared helper with this activity and the key "none".
   */
  @Override
  protected final boolean isHelperEnabled()
  {
    return helper.isEnabled(this, "none");
  }

  /**
   * Class names listed in the activity_000_classes string array resource.
   */
  @Override
  public final String[] getActivityClasses()
  {
    Resources appResources = getResources();
    String classes[] = appResources.getStringArray(com.dalvitix.dev9.englishaudiobiblekjv.R.array.activity_000_classes);
    return classes;
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio39280_activity_title);
  }

  /**
   * Fixed category string, the same value used as the analytics category throughout this class.
   */
  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  /**
   * audio_main must contain the music_controls ViewStub, the recycler list and the ad layout that
   * onCreate looks up.
   */
  @Override
  protected final void setContentLayout()
  {
    setContentView(com.dalvitix.dev9.englishaudiobiblekjv.R.layout.audio_main);
  }

  /**
   * Overrides without calling super, so any AndromoActivity handling of the leave hint is skipped
   * for this screen.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Inflates the control bar, wires its buttons, restores dialog and title state, and chooses how
   * to get the playlist: build it from the resource arrays, ask the manager to load a saved one,
   * or wait for manager work already in progress.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio39280_activity_title);

    // inflate the music controls layout into the stub
    ViewStub controlsStub = (ViewStub)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.music_controls);
    // The stub is optional; without it the button lookups below find whatever the main layout
    // holds under those ids.
    if (controlsStub != null) {
      controlsStub.setLayoutResource(com.dalvitix.dev9.englishaudiobiblekjv.R.layout.music_controls);
      // With View.NO_ID, the inflated root keeps the id from its own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // find buttons in the music_controls layout
    if (playButton == null)
      playButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.play);
    // Buttons are looked up only when not already cached and wired only if present, so a layout
    // missing some controls still works.
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // True when the info dialog was open or its fetch pending at save time; it selects a maximum
    // age of 0 below.
    boolean trackInfoActive;
    // The recycler is used without a null check, so audio_main must provide R.id.recycler. Fixed
    // size lets RecyclerView skip re-measuring itself when items change.
    list = (RecyclerView) findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.recycler);
    list.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    list.setLayoutManager(layoutManager);

    // Restores the dialog, title and menu state written by onSaveInstanceState; the keys must stay
    // in step with that method.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadPage = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoActive = showingTrackInfo || (pendingItem != null);
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Re-applies the last title so the bar shows it before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }

    Intent intent = getIntent();
    // Read only on a fresh start; after a rotation savedInstanceState is non-null and the extra is
    // ignored.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared before the playlist branch so no stale request survives.
    pendingPlay = false;
    // When the manager is idle the screen decides the source itself; while it is loading or
    // expanding, the result will arrive as a broadcast instead.
    if (!(Audio39280_PlaylistManager.isLoadingOrExpanding(this)))
    {
      // Decided from the track-type and track-file arrays.
      playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_types, com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // Loads the saved playlist with a maximum age. Example: normally 86400000 ms (24 × 60 × 60
        // × 1000, one day); when the info dialog was showing or its fetch pending, 0 is passed
        // instead.
        long maxAge = 0;
        if ((!showingTrackInfo) && (!trackInfoActive))
        {
          maxAge = 86400000L;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        // Non-expandable lists are built right here from the files, titles, descriptions and
        // track-type arrays, so the view fills without waiting for any service.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio39280/playlist_341749_214224_39280";
        Playlist.PlaylistBuilder loaded = expander.addTracks(this, com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_files, com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_titles, com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_descriptions, com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_types);
        // Modes come from the stored preferences, the same source the indicators and menus read.
        loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        // Records this class as the owner of the list.
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();

        refreshPlaylistView();
      }
    }
    else
    {

      // A fresh start recomputes expandability and the refresh item; after a rotation the values
      // restored above are kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_types, com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_files);
        needRefresh = playlistExpandable;
      }

      // While the manager is expanding, refresh progress is shown now or deferred until the menu
      // exists.
      boolean isExpanding = Audio39280_PlaylistManager.isExpanding(this);
      if (isExpanding)
      {
        showRefreshOption();
      }
    }

    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The banner ad goes into contentAdLayout; refreshAds repeats the same call.
    LinearLayout adLayout = (LinearLayout)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 means no explicit toolbar color, so the colors come from the toolbar theme attribute.
    applyToolbarColors(-1);
  }

  /**
   * -1 in either argument means keep the current controls background or derive the toolbar color
   * from the theme.
   */
  @Override
  protected final void applyColors(int controlsColor, int toolbarColor)
  {
    if (controlsColor != -1)
    {
      this.controlsColor = controlsColor;
      // Looked up by the bar's id and cast to LinearLayout, so the control bar's root must be a
      // LinearLayout.
      LinearLayout controls = (LinearLayout)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(this.controlsColor);
      }
    }
    applyToolbarColors(toolbarColor);
  }

  /**
   * Derives activeColor and inactiveColor, then tints every control in the bar. With -1 the active
   * color is the primary color of the toolbar theme; otherwise the given color is used as is. The
   * inactive color starts equal to the active one and becomes the theme's secondary color when the
   * theme resolves.
   */
  private void applyToolbarColors(int toolbarColor)
  {
    if (toolbarColor == -1)
    {
      // look up theme from the attributes
      int toolbarThemeId = ThemeUtils.getThemeResId(this, com.dalvitix.dev9.englishaudiobiblekjv.R.attr.toolbar_theme);
      // A theme id of 0 means the attribute did not resolve, and activeColor keeps its previous
      // value.
      if (toolbarThemeId != 0)
      {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    }
    else
    {
      activeColor = toolbarColor;
    }
    inactiveColor = activeColor;

    // Looked up again because the explicit-color branch above does not read the theme.
    int toolbarThemeId = ThemeUtils.getThemeResId(this, com.dalvitix.dev9.englishaudiobiblekjv.R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
    }

    // These locals shadow the view fields, so each view is found afresh and the cached fields are
    // left untouched.
    ImageView playButton = (ImageView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.play);
    if (playButton != null)
    {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(activeColor);
    }
    TextView currentTimeView = (TextView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.prev);
    if (prevButton != null)
    {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.next);
    if (nextButton != null)
    {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
    // recolor them per mode.
    ImageView shuffleIndicator = (ImageView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(activeColor);
    }
  }

  /**
   * Builds "audio_event" from the lower-cased category name.
   */
  private static String getEventPrefix()
  {
    String categoryName = "Audio";
    return (categoryName.toLowerCase() + "_event");
  }

  /**
   * Binds the service and registers the receivers; each of these is released again in onStop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // Re-read on every start so a changed preference applies when the user returns.
    playerType = PodcastPreferences.getPlayerType(this);

    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
      // PLAYER_TYPE 0 is the value every intent in this class sends.
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service for the binding if it is not
      // running.
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this app
    // process reach them.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    // Its onReceive takes no action for either of these two actions.
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Manager results (loaded, not loaded, saved, expanded, error) drive the playlist swap in
    // PlaylistManagerReceiver.
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // With no service yet this shows the idle bar: disabled seek bar, 0:00 times and the no_track
    // title.
    updatePlaybackUI();

  }

  /**
   * Back from stopped, an expandable list is reconciled with the manager's status: EXPANDED starts
   * a new expansion, SAVED reloads the saved list with a one-day maximum age, and any other status
   * is left alone.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      // Ads are refreshed only in the expandable case.
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio39280_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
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
   * Saves the list scroll position and the playlist state to this activity's preferences each time
   * the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    configChanging = false;
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    LinearLayout adLayout = (LinearLayout)this.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.contentAdLayout);
    AdManager.loadBanner(this,adLayout);
  }

  /**
   * Releases everything onStart took. A playlist that needs expanding is saved first, unless the
   * manager is already saving or expanding.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio39280_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    // The loop of a running cache pass checks isCancelled between tracks, so cancelling stops it
    // early.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds only when bound; both flags are cleared so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views makes setTrackTitle look its view up again, and a pending
    // progressUpdater tick finds seekBar null and stops.
    titleView = null;
    seekBar = null;

    // Collapses any refresh progress, since the manager's result broadcasts are not received while
    // stopped.
    hideRefreshOption();
  }

  @Override
  protected void onDestroy()
  {
    // Task, pending item, service reference and blink timer are released before super.onDestroy;
    // the connection itself was already unbound in onStop.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;

    audioService = null;

    if (blinkTask != null) {
      blinkTask.stop();
    }
    super.onDestroy();
  }

  /**
   * Flags the coming configuration change; onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the state onCreate reads back; each key here has a matching getter there.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Only written while a fetch is pending; otherwise onCreate reads null and treats no fetch as
    // active.
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadPage);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is open; otherwise the key is
    // absent and onCreate reads 0.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks Audio39280_PlaylistManager to expand the track arrays in the background. The playlist
   * shell (path, modes, owner, load mode) goes through the manager's static setCurrentPlaylist
   * before the intent is sent, while the array resource ids and file name travel as extras; the
   * answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39280_PlaylistManager.class);

    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.path = "Audio39280/playlist_341749_214224_39280";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio39280_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_files);
    expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_titles);
    expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_descriptions);
    expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalvitix.dev9.englishaudiobiblekjv.R.array.Audio39280_track_types);
    expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39280_playlist.json");
    // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler does not call
    // savePlaylist itself.
    expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // Shows progress now, or defers it until the options menu exists.
    showRefreshOption();
  }

  /**
   * Points the list at the current playlist, restores the saved scroll position and, once the
   * service is bound, runs any queued auto-play or pendingPlay.
   */
  private void refreshPlaylistView()
  {
    if (list == null)
    {
      return;
    }
    // The adapter is created once with this activity as both listener types; later calls only swap
    // its playlist.
    if (list.getAdapter() == null)
    {
      list.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
              com.dalvitix.dev9.englishaudiobiblekjv.R.layout.audio_list_row_audio39280));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
      }
    }

    // Reads the position savePlaylistState stored in this activity's private preferences; 0 when
    // nothing was stored.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int lastVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(lastVisible);
      }
    }

    if ((playlist != null) && (audioService != null))
    {
      // A queued track starts only if the service is stopped, or paused on a different playlist,
      // so a paused session on this same list is not restarted. Example: service paused on this
      // list at track 5 with autoPlayTrack 2, so nothing plays and the request is dropped.
      if (autoPlayTrack >= 0) {
        Playlist otherPlaylist = audioService.getPlaylist();
        boolean samePlaylist = this.playlist.isSamePlaylist(otherPlaylist);

        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrackIndex(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingPlay = false;
      } else if (pendingPlay) {
        Playlist otherPlaylist = audioService.getPlaylist();
        boolean samePlaylist = this.playlist.isSamePlaylist(otherPlaylist);

        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrackIndex(0);
        }
        pendingPlay = false;
      }
    }
  }

  /**
   * Negative indexes from the adapter are ignored; any other index starts that track and is
   * counted as a Play event.
   */
  @Override
  public final void onItemClick(int trackIndex)
  {
    if (trackIndex < 0)
    {
      return;
    }
    playTrackIndex(trackIndex);

    getEventPrefix();
    getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.Audio39280_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio39280");
  }

  /**
   * Makes trackIndex current in the screen's playlist and, when the adapter has that item and the
   * service is bound, hands the playlist to the service and sends it a play intent for the index.
   */
  private void playTrackIndex(int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    // The item check comes from the adapter; an index it has no item for stops here, after the
    // playlist index has already been set.
    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
    if ((item != null) && (audioService != null))
    {
      // The service takes this screen's playlist each time, with retries reset and auto-resume
      // off, before the intent is sent.
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Cleared so the next setTrackTitle looks the title view up again.
      titleView = null;

      // If the service was not bound yet, the same play intent is used to bind; onServiceConnected
      // then refreshes the UI.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUI();
      }
    }
  }

  /**
   * Named preferences file holding the shuffle and repeat modes, separate from the
   * activity-private getPreferences file that holds the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode everywhere it is kept: service, screen playlist, indicator and the
   * REPEAT_MODE preference, then shows the optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes the change to disk before returning.
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * Applies a shuffle mode to the screen's and the service's playlist, the indicator and the
   * PLAYLIST_MODE preference. The service's list is reshuffled only when its order differs from
   * the screen's, so a shared instance is shuffled once, not twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist otherPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (otherPlaylist != null)
    {
      otherPlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!otherPlaylist.hasSameOrder(playlist))))
      {
        otherPlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF when unset; a stored name that is not a RepeatMode
   * constant makes valueOf throw. The playlist and service fallbacks below are used only when
   * getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    // look for value in shared preferences
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    // without shared preferences, fall back to the current playlist
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Stores the first fully visible row as listIndex, plus the playlist's playback state name and
   * current index, in this activity's preferences. NO_POSITION, as with no fully visible row, is
   * stored as 0.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION)
      {
        firstVisible = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
              editor.putString("playerState", this.playlist.playbackState.name());
              editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Builds the options menu and trims it to this screen: the share action is kept or removed by
   * shareMenuVisible, the refresh item by needRefresh.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(com.dalvitix.dev9.englishaudiobiblekjv.R.menu.audio_list_options_menu, menu);

      if (shareMenuVisible)
      {
        MenuItem shareOption = menu.findItem(com.dalvitix.dev9.englishaudiobiblekjv.R.id.share);
        if (shareOption != null)
        {
          shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          if (shareOption != null) {
            shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareOption.setIcon(com.dalvitix.dev9.englishaudiobiblekjv.R.drawable.ic_share_black_24dp);
          }
        }
      }
      else
      {
        // remove the share option
        menu.removeItem(com.dalvitix.dev9.englishaudiobiblekjv.R.id.share);
      }

      // The refresh item is captured so showRefreshOption can expand it later; a progress request
      // made before now is replayed here.
      if (needRefresh) {
        refreshItem = menu.findItem(com.dalvitix.dev9.englishaudiobiblekjv.R.id.refresh);
        if (startProgressWhenReady) {
          showRefreshOption();
        }
      }
      else {
        refreshItem = null;
        menu.removeItem(com.dalvitix.dev9.englishaudiobiblekjv.R.id.refresh);
      }

      // The return value comes from the superclass's createOptionsMenu helper with the same
      // inflater and menu.
      return (super.createOptionsMenu(menuInflater, menu));
  }

  /**
   * Checks the radio entries that match the stored modes each time the menu opens, so changes made
   * from the control bar show in the menu.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(com.dalvitix.dev9.englishaudiobiblekjv.R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        int optionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? com.dalvitix.dev9.englishaudiobiblekjv.R.id.shuffle_mode_off : com.dalvitix.dev9.englishaudiobiblekjv.R.id.shuffle_mode_on;
        MenuItem shuffleOption = subMenu.findItem(optionId);
        if (shuffleOption != null)
        {
          shuffleOption.setChecked(true);
        }
      }
    }
    item = menu.findItem(com.dalvitix.dev9.englishaudiobiblekjv.R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Starts at off so a mode outside the switch still checks an entry.
        int optionId = com.dalvitix.dev9.englishaudiobiblekjv.R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case OFF:
          default:
            optionId = com.dalvitix.dev9.englishaudiobiblekjv.R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            optionId = com.dalvitix.dev9.englishaudiobiblekjv.R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            optionId = com.dalvitix.dev9.englishaudiobiblekjv.R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatOption = subMenu.findItem(optionId);
        if (repeatOption != null)
        {
          repeatOption.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

    /**
     * Handles the screen's menu items; unhandled items go to the superclass, and its answer
     * becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = false;
      switch (menuItem.getItemId()) {
        default:
          break;
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.refresh: {
          // The list position is saved before expansion so refreshPlaylistView can scroll back to
          // it.
          savePlaylistState();
          expandPlaylist();

          getEventPrefix();
          getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.Audio39280_activity_title);
          Analytics.trackEvent("Audio", "Refresh", "Audio39280");
          Analytics.trackEvent("Audio", "Refresh", null);

          handled = true;
          break;
        }
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.share: {
          // Share text is chosen in order: the service's now-playing title (unless empty or
          // no_track) plus the URI of a remote item; else the screen playlist's current item via
          // buildNowPlayingText; else the list name. Example: title T and a remote item at U give
          // the listening_to text for T, a space, then U.
          String nowPlayingText = "";
          if ((audioService != null) && (audioService.hasTrack())) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.no_track)))) {
              nowPlayingText = getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && (item.isRemote())) {
              if (nowPlayingText.length() > 0) {
                nowPlayingText = nowPlayingText + " ";
              }
              nowPlayingText = nowPlayingText + item.uri;
            }
          } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }
          // Empty text falls back to the list name for listPosition.
          if (nowPlayingText.length() == 0) {
            String listName = ListNames.getName(this, listPosition);
            nowPlayingText = getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.listening_to, listName);
          }
          // Plain-text ACTION_SEND with the text in EXTRA_TEXT, started directly without a
          // chooser.
          Intent sendIntent = new Intent("android.intent.action.SEND");
          sendIntent.setType("text/plain");
          sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
          startActivity(sendIntent);
          handled = true;
          break;
        }
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.stop: {
          if (audioService != null) {
            // Stop goes through startService with the service's own stop action rather than a
            // direct call.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        }
        // The shuffle entries leave handled false, so the superclass also receives the item and
        // its result is returned.
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.shuffle_mode_off: {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          break;
        }
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.shuffle_mode_on: {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          break;
        }
        // Repeat changes need a screen playlist; without one the item goes to the superclass.
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.repeat_mode_off: {
          if (playlist != null)
          {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
          }
          break;
        }
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.repeat_mode_single: {
          if (playlist != null)
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
          }
          break;
        }
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.repeat_mode_all: {
          if (playlist != null)
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
          }
          break;
        }
        case com.dalvitix.dev9.englishaudiobiblekjv.R.id.goto_current_track: {
          Toast.makeText(this, com.dalvitix.dev9.englishaudiobiblekjv.R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
          break;
        }
      }
      if ((!handled) && (!super.onOptionsItemSelected(menuItem))) {
        return false;
      }
      return true;
    }


  /**
   * True when the service is bound and holds the same playlist as this screen, whether that
   * playlist is playing, paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Fills a row's context menu. The menu group selects the action in onContextItemSelected and the
   * item id carries the track index. An invalid index or a missing playlist gives no entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu controlMenu, int index)
  {
    if (playlist == null)
    {
      return;
    }

    // make sure the selected index is valid
    if (!playlist.isValidIndex(index)) {
      return;
    }

    // get the track item
    AudioItem item = playlist.getItem(index);
    if (item != null)
    {
      controlMenu.setHeaderTitle(item.title);
      // Group 6 opens the track info dialog; it is offered only when the item exists.
      controlMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else {
      controlMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a phone radio; supportsRingtones is false on devices without
    // one.
    if (ringtoneAllowed && supportsRingtones()) {
      controlMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      controlMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      controlMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      controlMenu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches context actions by menu group with the item id as track index; an id of -1 is not a
   * track and goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    boolean handled = false;
    switch (item.getGroupId())
    {
      // Sound requests run a two-step permission chain: write-settings first, through the system
      // settings screen when missing, then external storage, and only then setTrackAsSound. A
      // disabled type is swallowed without action.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(1, index);
          }
          else {
            requestWriteSettingsPermission(1, index);
          }
        }
        handled = true;
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(2, index);
          }
          else {
            requestWriteSettingsPermission(2, index);
          }
        }
        handled = true;
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(3, index);
          }
          else {
            requestWriteSettingsPermission(3, index);
          }
        }
        handled = true;
        break;

      // Shares a single row's text; the list-name fallback is used when buildNowPlayingText
      // returns empty.
      case 4:
        String playingMessage;
        if (shareAllowed) {
          Intent sendIntent = null;
          if (playlist != null)
          {
            AudioItem shareItem = playlist.getItem(index);
            if (shareItem != null) {
              String nowPlayingText = buildNowPlayingText(shareItem);
              if (nowPlayingText.length() == 0)
              {
                playingMessage = ListNames.getName(this, this.listPosition);
                nowPlayingText = getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.listening_to, playingMessage);
              }
              sendIntent = new Intent("android.intent.action.SEND");
              sendIntent.setType("text/plain");
              sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            }
            else {
              Toast.makeText(this, com.dalvitix.dev9.englishaudiobiblekjv.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, com.dalvitix.dev9.englishaudiobiblekjv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        handled = true;
        break;

      // Download then play: a play intent for AudioService carrying the index, player type,
      // playlist id, manager prefix, title and a pending load intent is wrapped in a PendingIntent
      // and handed to the cache download as its autoplay intent.
      case 11:
        if (playlist != null)
        {
          AudioItem playItem = playlist.getItem(index);

          // Only downloadable, non-live items qualify; any other item does nothing but is still
          // reported as handled.
          if ((playItem != null) && (playItem.isDownloadable()) && (!playItem.type.isLiveStream()))
          {
            // Fresh request codes from IdGenerator keep the play and load PendingIntents from
            // matching earlier ones, since the system reuses a PendingIntent whose intent and
            // request code are equal.
            int pendingIntentId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = playItem.title;
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39280_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
            }

            // The load intent for Audio39280_playlist.json rides along with the play intent as a
            // PendingIntent with its own request code.
            Intent loadIntent = Audio39280_PlaylistManager.createLoadIntent(this, "Audio39280_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent playIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
            if (playIntent != null) {
              // A bound cache service gets the call directly; otherwise the same request goes out
              // as a DOWNLOAD intent with AUTOPLAY true.
              if (cacheService != null) {
                cacheService.startDownload(playItem.uri, false, true, playIntent);
              }
              else {
                Intent cacheIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", playItem.uri);
                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", playIntent);
                startService(cacheIntent);
              }

              // report the play event to analytics
              getEventPrefix();
              getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.Audio39280_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio39280");
            }
            else {
              Toast.makeText(this,  com.dalvitix.dev9.englishaudiobiblekjv.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        handled = true;
        break;

      // Download only: same eligibility as group 11, with AUTOPLAY false on the intent path.
      case 12:
        if (playlist != null)
        {
          AudioItem downloadItem = playlist.getItem(index);
          if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream()))
          {
            if (cacheService != null) {
              cacheService.download(downloadItem.uri);
            }
            else {
              Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", downloadItem.uri);
              downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        handled = true;
        break;

      // Cancelling needs the bound cache service; there is no intent path for it.
      case 13:
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem cancelItem = playlist.getItem(index);
          if (cancelItem != null) {
            cacheService.cancelDownload(cancelItem.uri);
          }
        }
        handled = true;
        break;

      // Groups 14 and 15 both play the row and log a Play event.
      case 14:
        playTrackIndex(index);
        getEventPrefix();
        getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.Audio39280_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39280");
        handled = true;
        break;

      case 15:
        playTrackIndex(index);
        getEventPrefix();
        getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.Audio39280_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39280");
        handled = true;
        break;

      // Pause acts only when the row is the service's current track on this same playlist;
      // otherwise nothing happens.
      case 16:
        if (audioService != null) {
          boolean isCurrent = false;
          if (playlist != null)
          {
            isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
          }
          if (isCurrent) {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        handled = true;
        break;

      // Stop follows the same current-track rule as pause.
      case 17:
        if (audioService != null) {
          boolean isCurrent = false;
          if (playlist != null)
          {
            isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
          }
          if (isCurrent) {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        handled = true;
        break;

      // Resets saved progress to 0. For the current track the service also seeks to 0; for any
      // other row only the cache service's record changes, and only while it is bound.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(index), 0);
            }
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(index), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        handled = true;
        break;

      // Deletes the cached copy, directly when the cache service is bound, through a DELETE intent
      // otherwise.
      case 19:
        if (playlist != null)
        {
          AudioItem deleteItem = playlist.getItem(index);
          if (deleteItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(deleteItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", deleteItem.uri);
              startService(deleteIntent);
            }
          }
        }
        handled = true;
        break;

      // Opens the progress dialog for the row; onPrepareDialog for id 3 then starts the fetch for
      // pendingItem.
      case 6:
        if (playlist != null)
        {
          AudioItem trackInfoItem = playlist.getItem(index);
          if (trackInfoItem != null) {
            trackInfoItem.type.isLiveStream();
            pendingItem = trackInfoItem;
            showDialog(3);
          }
        }
        handled = true;
        break;

      default:
        break;
    }

    // Unknown groups fall through to the superclass.
    return handled || super.onContextItemSelected(item);
  }

  /**
   * Second step of the sound chain. Records the request, then asks for storage permission, with a
   * rationale dialog when Android advises one, or, if already granted, sets the sound at once and
   * clears the request. The request code equals type, which onRequestPermissionsResult maps back.
   */
  private void requestStoragePermission(int type, int selectedIndex)
  {
    pendingType = type;
    pendingTrack = selectedIndex;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        // Show an explanation to the user *asynchronously*
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses pendingType as the request code; it still equals the type argument unless
                // another request replaced it in between.
                ActivityCompat.requestPermissions(
                        Audio39280.this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingTrack = -1;
                break;
              default:
                pendingType = -1;
                pendingTrack = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingTrack = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      }
      else
      {
        // request the permission; the result arrives in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // Menu group maps to sound type: 1 to 1, 2 to 2, 3 to 4, the values getSoundTypeName
      // accepts.
      switch (type)
      {
        case 1:
          setTrackAsSound(selectedIndex, 1);
          break;
        case 2:
          setTrackAsSound(selectedIndex, 2);
          break;
        case 3:
          setTrackAsSound(selectedIndex, 4);
          break;
        default:
          break;
      }

      pendingType = -1;
      pendingTrack = -1;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by which; dismissing the dialog runs the
   * cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
  }

  /**
   * Request codes 1 to 3 are the menu groups used by requestStoragePermission. On a grant the
   * stored pendingTrack is used; an empty result array, as when the request is interrupted, counts
   * as a denial. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setTrackAsSound(pendingTrack, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setTrackAsSound(pendingTrack, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setTrackAsSound(pendingTrack, 4);
        }
        break;

      default:
        // Other permission requests
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingTrack = -1;
  }

  /**
   * First step of the sound chain: explains the need, then opens the system write-settings screen
   * for this package with request code 50; onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int type, int selectedIndex)
  {
    pendingType = type;
    pendingTrack = selectedIndex;

    // Show an explanation
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingType = -1;
            pendingTrack = -1;
            break;
          default:
            pendingType = -1;
            pendingTrack = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingType = -1;
        pendingTrack = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * Before Build.VERSION_CODES.M the write-settings permission is granted at install, so this
   * returns true; from M on Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean grantedWs;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      grantedWs = Settings.System.canWrite(this);
    }
    else
    {
      grantedWs = true;
    }
    return grantedWs;
  }

  /**
   * Called when a metadata fetch finishes. Clears the fetch state at once, then on the handler's
   * thread replaces progress dialog 3 with info dialog 2 and logs whether the item's URL differs
   * from lastBadPage.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
  {
    metadataTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog discards the managed progress dialog so the next info request builds and
          // prepares a new one.
          removeDialog(3);
          applyTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          if (isNewPage(item.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Fills the dialog fields. With metadata the song title is added under the item title after a
   * blank line, and the stream block gets status, listener, peak, max and bitrate lines. Example:
   * item "Radio" and song "News" give "Radio", two line separators, "News"; an empty song title
   * leaves just "Radio".
   */
  private void applyTrackInfo(AudioItem item, ShoutcastInfo metadata)
  {
    if ((metadata != null) && (metadata != ShoutcastInfo.empty())) {
      String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackTitle = item.title + newline + newline + metadata.getSongTitle();
      }
      else {
        trackTitle = item.title;
      }
      // A status of 0 reads as offline, any other value as online.
      trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
              getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
              getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else {
      trackTitle = item.title;
      trackShoutcast = "";
    }
    // Artist, album and year are cleared (a file's tags come through Audio39280$17), so those
    // sections stay hidden in the dialog.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * True for a non-null URL other than lastBadPage; a null URL is never new.
   */
  private boolean isNewPage(String pageUrl)
  {
    return (pageUrl != null) && (!pageUrl.equals(lastBadPage));
  }

  /**
   * Info dialog state, saved and restored across rotation so dialog 2 can be refilled.
   */
  boolean showingTrackInfo;
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackYear;
  String trackDescription;
  String trackShoutcast;

  /**
   * Builds the managed dialogs: id 2 is the track info view with an OK button, id 3 an
   * indeterminate progress dialog. Their content is filled in onPrepareDialog, which runs on every
   * showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                    // Both OK and cancel clear showingTrackInfo, so the saved state records the
                    // dialog as closed.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                    showingTrackInfo = false;
                  }
                }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling the spinner stops the fetch and forgets the item; with no task running
            // the dialog is just dismissed.
            if (metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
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
   * For id 2 copies the saved fields into the view, hiding each heading, divider and text trio
   * whose field is empty. For id 3 starts the metadata task that later calls showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView textEdit = (TextView) trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.title_text);
        if (textEdit != null) {
          // An empty or null title shows the track_has_no_title string.
          if ((trackTitle != null) && (trackTitle.length() > 0)) {
            textEdit.setText(trackTitle);
          }
          else {
            String untitledName = getString(R.string.track_has_no_title);
            textEdit.setText(untitledName);
          }
        }

        // Each optional section (artist, album, year, stream info, description) follows one
        // pattern: heading, divider and text are shown together with the value, or all hidden.
        View lineView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.artist_heading);
        View dividerView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.artist_line);
        textEdit = (TextView) trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.artist_text);
        if ((trackArtist != null) && (trackArtist.length() > 0)) {
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textEdit != null) {
            textEdit.setText(trackArtist);
            textEdit.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textEdit != null) {
            textEdit.setVisibility(View.GONE);
          }
        }

        lineView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.album_heading);
        dividerView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.album_line);
        textEdit = (TextView) trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.album_text);
        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textEdit != null) {
            textEdit.setText(trackAlbum);
            textEdit.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textEdit != null) {
            textEdit.setVisibility(View.GONE);
          }
        }

        lineView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.year_heading);
        dividerView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.year_line);
        textEdit = (TextView) trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.year_text);
        if ((trackYear != null) && (trackYear.length() > 0)) {
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textEdit != null) {
            textEdit.setText(trackYear);
            textEdit.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textEdit != null) {
            textEdit.setVisibility(View.GONE);
          }
        }

        lineView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.shoutcast_heading);
        dividerView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.shoutcast_line);
        textEdit = (TextView) trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.shoutcast_text);
        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textEdit != null) {
            textEdit.setText(trackShoutcast);
            textEdit.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textEdit != null) {
            textEdit.setVisibility(View.GONE);
          }
        }

        lineView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.description_heading);
        dividerView = trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.description_line);
        textEdit = (TextView) trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.description_text);
        if ((trackDescription != null) && (trackDescription.length() > 0))
        {
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
          }
          if (textEdit != null) {
            textEdit.setText(trackDescription);
            textEdit.setVisibility(View.VISIBLE);

            // The scroll is restored in a post so it runs after the new text has been laid out;
            // only this branch reapplies trackInfoScrollY.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
          }
          if (textEdit != null) {
            textEdit.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Picks a fetcher by item kind: a live stream whose URL is not lastBadPage gets a
      // StreamInfoTask; a live stream at lastBadPage is shown at once with empty metadata; an
      // asset gets an AssetInfoTask over its file descriptor; anything else gets a FileInfoTask on
      // its URI.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewPage(item.uri)) {
            pendingItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(ShoutcastInfo metadata) {
                showTrackInfo(item, metadata);
              }
            };
            StreamInfoTask task = new StreamInfoTask(new Audio39280$16(this, item));
            metadataTask = task;
            // The task is stored before it runs so cancelling dialog 3 can reach it.
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }

        this.pendingItem = item;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(ShoutcastInfo metadata) {
            showTrackInfo(item, metadata);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(new Audio39280$17(this, item));
          metadataTask = task;
          try {
            String assetUrl = item.uri;
            String audioFolder = playlist != null ? playlist.folder : null;
            // Assets sit under the playlist folder when one is set. Example: folder "audio" and
            // uri "gen1.mp3" open "audio/gen1.mp3"; a null or empty folder opens "gen1.mp3".
            String assetPath = ((audioFolder != null) && (!"".equals(audioFolder))) ? audioFolder + "/" + assetUrl : assetUrl;

            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException exception) {
            // If the asset cannot be opened, the info dialog shows the item's title and
            // description only.
            exception.printStackTrace();
            metadataTask = null;
            this.pendingItem = null;
            if (handler != null) {
              handler.post(new Audio39280$18(this, item));
            }
            return;
          }
        }

        FileInfoTask task = new FileInfoTask(new Audio39280$17(this, item));
        metadataTask = task;
        task.execute(new String[] { item.uri });
        return;
      }

      // With no pending item, the progress dialog gives way to a toast and the case is logged.
      if (handler != null) {
        handler.post(new Audio39280$19(this));
      }
      // The missing-item case is counted separately in analytics.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * Continues the sound chain after the system write-settings screen (request code 50): if writing
   * is now allowed and a request is pending, the storage step runs; otherwise the request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingType != -1) && (pendingTrack != -1))
        {
          requestStoragePermission(pendingType, pendingTrack);
        }
      }
      else
      {
        pendingType = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing TelephonyManager is treated as supporting ringtones; only PHONE_TYPE_NONE, a device
   * without a phone radio, returns false.
   */
  private boolean supportsRingtones()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Validates in order (mounted external storage, a playlist, a valid index, not a live stream, a
   * phone radio for ringtones), toasting and stopping at the first failure, then asks
   * SetRingtoneService to apply the item with the playlist folder and sound type.
   */
  private void setTrackAsSound(int trackIndex, int soundType)
  {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, com.dalvitix.dev9.englishaudiobiblekjv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if (item == null)
    {
      Toast.makeText(this, com.dalvitix.dev9.englishaudiobiblekjv.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (!supportsRingtones() && (soundType == 1))
    {
      Toast.makeText(this, com.dalvitix.dev9.englishaudiobiblekjv.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  /**
   * Maps sound type 1, 2 or 4 to its display name; any other value throws
   * IllegalArgumentException, so callers pass only these three.
   */
  private String getSoundTypeName(int soundType)
  {
    switch (soundType)
    {
      case 1:
        return getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.ringtone);
      case 2:
        return getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.notification_sound);
      case 4:
        return getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
  }

  /**
   * Formats an item for sharing. A title gets the non-empty artist, album and year in parentheses,
   * comma-separated; a remote item adds a space and its URI; with no title the URI is used alone.
   * Examples: title T, artist A, year Y give "T (A, Y)"; album B alone gives "T (B)". The result
   * always goes through the listening_to string, even when empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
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
        // title is non-empty here, so a remote item always gets a space before its URI.
        text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
        {
          text = item.uri;
        }
      }
    }
    return getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.listening_to, text);
  }

  /**
   * Handles the control-bar buttons by view id; a view with any other id does nothing.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    int id = view.getId();
    if (id == com.dalvitix.dev9.englishaudiobiblekjv.R.id.play)
    {
      if (audioService != null)
      {
        // Play hands the screen's playlist to the service and starts its current index, or 0 with
        // no playlist; unlike playTrackIndex it leaves auto-resume as it is.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventPrefix();
        getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.Audio39280_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39280");
      }
    }
    else if (id == com.dalvitix.dev9.englishaudiobiblekjv.R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == com.dalvitix.dev9.englishaudiobiblekjv.R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == com.dalvitix.dev9.englishaudiobiblekjv.R.id.prev)
    {
      // When the service is on this playlist it moves the track itself; otherwise only the
      // screen's own index moves and the list redraws, with no audio started.
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, com.dalvitix.dev9.englishaudiobiblekjv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == com.dalvitix.dev9.englishaudiobiblekjv.R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, com.dalvitix.dev9.englishaudiobiblekjv.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == com.dalvitix.dev9.englishaudiobiblekjv.R.id.indicator_shuffle)
    {
      // Toggles between the two modes and toasts the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.audio_shuffle_is_off));
      }
    }
    else if (id == com.dalvitix.dev9.englishaudiobiblekjv.R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
      switch (getRepeatMode())
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * path exists on disk.
   */
  boolean cacheFileExists(String fileName)
  {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Moves the service onto a newly loaded or expanded playlist without losing its place. If the
   * service is on another list nothing changes. If its list differs in content but is the same
   * list, the current track is found in the new list by item, then by URI, and made current; the
   * playback state is copied and the service takes the new list.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        // Callers assign the field before calling, so this compares the service's list with the
        // new one; matching lists skip the index transfer.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it points at the item the service is
          // playing; otherwise that item is searched for. Example: service index 3 while its
          // current item sits at 5 in the new list, so 5 becomes current.
          if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              trackIndex = newPlaylist.indexOf(item);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          // An item not found leaves -1 and the new list's current index unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no playlist; the new list is then handed over with its
      // state as loaded.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Background pass reconciling each track's cache record with the files on disk and with live
   * playback, returning whether anything changed. owner must be set before execute. The loop stops
   * between tracks once cancelled, and onPostExecute then skips the list refresh.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio39280 owner;

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Redraws the list only for an uncancelled run that changed at least one record.
      if ((!isCancelled()) && (changed) && (owner.list != null))
      {
        RecyclerView.Adapter adapter = owner.list.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = owner.playlist;
      boolean changed = false;
      if ((playlist != null) && (owner.cacheService != null)) {
        // Cache settings are read once per run, not per track.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // Outside the current playlist no real item is used, and isCurrentTrack is only acted on
          // together with isCurrentPlaylist.
          AudioItem currentItem = (isCurrentPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int count = owner.playlist.size();
          for (int trackIndex = 0; (trackIndex < count) && (!isCancelled()); trackIndex++) {
            AudioItem currentTrack = owner.playlist.getItem(trackIndex);
            if (currentTrack != null) {
              String trackHref = currentTrack.uri;
              boolean isCurrentTrack = currentTrack.isSameAs(currentItem);

              if (owner.cacheService.isTracked(trackHref)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(trackHref);
                // File reconciliation: a record marked cached loses its flag when caching is off
                // or the file is gone; a DOWNLOADED record gains the flag if the file exists and
                // is reset to NONE if not. Both outcomes count as a change.
                if (cacheItem.cached) {
                  if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                    owner.cacheService.setFlag(trackHref, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                    owner.cacheService.setFlag(trackHref, true);
                  }
                  else {
                    owner.cacheService.setStatus(trackHref, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // QUEUED downloads start only with auto-download on and for eligible items;
                // starting one is not counted as a change.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((currentTrack.isDownloadable()) && (!currentTrack.type.isLiveStream())) {
                    owner.cacheService.download(currentTrack.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                        ((!isCurrentPlaylist) || (!isCurrentTrack))) {
                  owner.cacheService.setStatus(trackHref, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's record is set to STREAMING, PLAYING or PAUSED from the
              // service; a stopped service leaves it as it is.
              if (isCurrentPlaylist && isCurrentTrack) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming())
                    owner.cacheService.setStatus(trackHref, CacheItem.CacheState.STREAMING);
                  else {
                    owner.cacheService.setStatus(trackHref, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.cacheService.setStatus(trackHref, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {

          int count = owner.playlist.size();
          for (int trackIndex = 0; (trackIndex < count) && (!isCancelled()); trackIndex++) {
            AudioItem currentTrack = owner.playlist.getItem(trackIndex);
            if (currentTrack != null) {
              String trackHref = currentTrack.uri;
              if (owner.cacheService.isTracked(trackHref)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(trackHref);
                if (cacheItem.cached) {
                  if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                    owner.cacheService.setFlag(trackHref, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                    owner.cacheService.setFlag(trackHref, true);
                  }
                  else {
                    owner.cacheService.setStatus(trackHref, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }

      }
      else if (owner.playlist != null) {
        AudioCacheService service = owner.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors AudioService broadcasts into the control bar. Every broadcast is ignored while the
   * service holds a different playlist, so playback started from another list does not drive this
   * screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
      {

        String stateString = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws on anything else,
        // including null.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
        switch (playbackState)
        {
          // Paused shows the play button and starts the time blink.
          case Paused:
            setPlayPauseVisible(false);
            if (blinkTask != null)
            {
              blinkTask.start();
            }
            break;
          // Playing does a full refresh, which also restarts the once-a-second progress updates,
          // then shows pause and a steady time label.
          case Playing:
            updatePlaybackUI();
            setPlayPauseVisible(true);
            resetTimeBlink();
            break;
          // Preparing shows the coming title and resets progress to 0:00 while the pause button is
          // shown.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            setPlayPauseVisible(true);
            resetTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the bar; the title is blanked unless it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            setPlayPauseVisible(false);
            resetTimeBlink();
            if ((statusText != null) && (!statusText.equals(getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Every state change redraws the list rows.
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        // Position updates need the seek bar to have been looked up already; before that they are
        // dropped.
        if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            String progressTime = TimeFormatter.format(seekPosition);
            setCurrentTimeText(progressTime);
          }
        }
        else {
          if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
            // Empty text shows no_track. While stopped, non-empty text is replaced by an empty
            // title unless the title already reads no_track. Example: stopped with the title
            // "Psalm 23", so the bar is blanked.
            String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
              nowPlayingText = getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.no_track);
            } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
              String noTrackText = getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.no_track);
              if ((statusText != null) && (!statusText.equals(noTrackText))) {
                nowPlayingText = "";
              }
            }
            setTrackTitle(nowPlayingText);
          }
          else {
            // Only the ERROR action reaches the title update; TRACK_CHANGED and other actions end
            // here without effect.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
              String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
              if ((message != null))
              {
                setTrackTitle(message);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Receives SetRingtoneService results; both actions are accepted and nothing is done with them.
   */
  public class SetRingtoneReceiver  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // no op
      }
      else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action))
      {
        // no op
      }
    }
  }

  /**
   * Applies Audio39280_PlaylistManager results. Loaded or expanded lists are taken from the
   * manager's static slot, given the stored modes, synced into the service and shown; a list that
   * could not be loaded triggers an expansion; errors only collapse the refresh progress after a
   * failed expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // refresh playlist view with the loaded playlist
        boolean needToStop = !(audioService == null);
        if (needToStop) {
          Playlist testPlaylist = audioService.getPlaylist();
          if ((testPlaylist != null) && (!testPlaylist.isSamePlaylist(playlist))) {
            needToStop = false;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist otherPlaylist = Audio39280_PlaylistManager.getCurrentPlaylist();
        if (otherPlaylist != null)
        {
          playlist = otherPlaylist;
          // The stored preferences override whatever modes the loaded list carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded list is saved back through the manager right away.
          savePlaylist();

          if (needToStop)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlaybackUI();

          // A paused session on this list restarts the time blink after the refresh.
          if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      }
      else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // expand playlist
        expandPlaylist();
      }
      else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // refresh the playlist view with the expanded playlist
        boolean needToStop = !(audioService == null);
        if (needToStop) {
          Playlist testPlaylist = audioService.getPlaylist();
          if ((testPlaylist != null) && (!testPlaylist.isSamePlaylist(playlist))) {
            needToStop = false;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist otherPlaylist = Audio39280_PlaylistManager.getCurrentPlaylist();
        if (otherPlaylist != null)
        {
          playlist = otherPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (needToStop)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // Refresh progress is collapsed even when the manager returned no list.
        hideRefreshOption();
      }
      else
      {
        if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
          // no op
        }
        else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusString = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
          if (statusString != null) {
            // A status string that is not a PlaylistStatus name makes valueOf throw.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
            switch (playlistStatus) {
              case ERROR_SAVING:
                break;
              case ERROR_LOADING:
                break;
              case ERROR_EXPANDING:
                hideRefreshOption();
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
   * Expands the refresh item's action view when the menu exists; otherwise remembers the request
   * for onCreateOptionsMenu.
   */
  private void showRefreshOption() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if present and always drops a deferred request.
   */
  private void hideRefreshOption() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Publishes the playlist through the manager's static slot, then asks the manager service to
   * write it to Audio39280_playlist.json; the result arrives as PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.action.SAVE", null, this, Audio39280_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39280_playlist.json");
    Audio39280_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to load Audio39280_playlist.json with maxAgeMillis as the maximum age; the
   * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.action.LOAD", null, this, Audio39280_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39280_playlist.json");
    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Redraws the control bar from the service. With the service on this playlist the seek bar is
   * enabled, sized to the track duration, set to the position and hooked up for user seeking;
   * otherwise the bar is reset to the idle no_track state. The seek bar is looked up again on
   * every call.
   */
  private void updatePlaybackUI() {
    seekBar = (SeekBar)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isCurrentPlaylistPlaying())) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          int trackDuration = audioService.getDuration();
          seekBar.setMax(trackDuration);

          // The service title is applied only when the title view was reset, no title is known or
          // the title still reads no_track, so a newer broadcast text is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.no_track)))) {
            String nowPlayingText = audioService.getNowPlayingText();
            setTrackTitle(nowPlayingText);
          }
          // -1 means no known position or duration; the labels then fall back to 0:00.
          int progressTime = audioService.getPosition();
          if (progressTime != -1) {
            seekBar.setProgress(progressTime);
            String timeText = TimeFormatter.format(progressTime);
            setCurrentTimeText(timeText);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          progressTime = audioService.getDuration();
          if (progressTime != -1) {
            String timeText = TimeFormatter.format(progressTime);
            setTotalTimeText(timeText);
          }
          else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            final int UpdateInterval_OneSecond = 1000; // ms
            seekBar.postDelayed(progressUpdater, UpdateInterval_OneSecond);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // A new listener is set on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Programmatic setProgress calls arrive with fromUser false and are ignored, so the
            // updater's own ticks never seek.
            if ((!fromUser) || (audioService == null))
              return;
            // A drag while the service is on another list only changes the label.
            if (isCurrentPlaylistPlaying()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        setPlayPauseVisible(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        String title = getString(com.dalvitix.dev9.englishaudiobiblekjv.R.string.no_track);
        setTrackTitle(title);
        resetTimeBlink();

        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible; pause shows only when visible is true and the
   * service is on this playlist.
   */
  private void setPlayPauseVisible(boolean visible) {
    boolean showPause = (visible) && (isCurrentPlaylistPlaying());
    if (playButton == null)
      playButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.play);
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.pause);
    if (pauseButton != null) {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Off and unknown modes show the shuffle icon in the inactive tint; SHUFFLE keeps the current
   * drawable and only switches to the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(com.dalvitix.dev9.englishaudiobiblekjv.R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(com.dalvitix.dev9.englishaudiobiblekjv.R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain icon, with the activeColor
   * filter set last being the one in effect; OFF and any other mode use the inactive tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(com.dalvitix.dev9.englishaudiobiblekjv.R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(com.dalvitix.dev9.englishaudiobiblekjv.R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(com.dalvitix.dev9.englishaudiobiblekjv.R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, com.dalvitix.dev9.englishaudiobiblekjv.R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(com.dalvitix.dev9.englishaudiobiblekjv.R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // One Toast is reused, so a new message replaces the old one
      // instead of queueing behind it.
      int length = Toast.LENGTH_SHORT;

      // Created on first use with empty text; each call only changes the text and shows it again.
      if (toast == null) {
        toast = Toast.makeText(this, "", length);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The label is cached after the first lookup that finds it; if the layout lacks it the text is
   * dropped.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null)
      totalTimeView = ((TextView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.time_total));
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = ((TextView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.time_current));
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * statusText is updated even when no title view exists, so later checks against no_track see the
   * latest text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null)
      titleView = ((TextView)findViewById(com.dalvitix.dev9.englishaudiobiblekjv.R.id.track_title));
    if (titleView != null)
      titleView.setText(title);
  }

  /**
   * Stops the blink and forces the label visible, so a stop while the label is hidden does not
   * leave it hidden. Does nothing before the label has been looked up.
   */
  private void resetTimeBlink() {
    if (blinkTask != null) {
      if (currentTimeView != null) {
        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }
}
