/*
 * Runs one radio playlist screen: the playlist comes straight from resource arrays or, when tracks
 * are expandable, from Radio58607_PlaylistManager LOAD, EXPAND and SAVE requests whose results
 * return as local broadcasts, and PlaylistAdapter shows it in a RecyclerView. Playback lives in
 * AudioService, bound in onStart and unbound in onStop. The activity sends it play, pause, stop,
 * previous and next intents and reconciles currentPlaylist with the service's copy on connect and
 * on each new playlist. AudioServiceReceiver turns service broadcasts into title, time and button
 * updates. Context menus start background track-info lookups and a two-step permission flow before
 * SetRingtoneService runs.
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

public class 
Radio58607 extends AndromoActivity

    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance; isHelperEnabled asks it whether the helper named "none" is enabled
   * for this activity.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Last background passed to applyColors(int, int) that was not -1; it is painted onto the music
   * controls layout.
   */
  private int controlsBackground;
  /**
   * Last text handed to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate, and
   * the Stopped handling compares it with the no_track string to decide whether to blank the
   * title.
   */
  private String statusText;
  /**
   * Set by playerConnection when the bind completes and cleared in onDestroy. Nearly every
   * playback action checks it for null and does nothing without it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Only assigned by cacheConnection. Where it is null, the context-menu download and delete
   * actions fall back to sending intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  /**
   * Each receiver field is non-null exactly while that receiver is registered with
   * localBroadcastManager: onStart creates and registers it only when the field is null, and
   * onStop unregisters it and nulls the field.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop so its onPostExecute cannot touch the list after the screen
   * stops.
   */
  private PlaylistCacheTask playlistCacheTask;
  /**
   * Root view of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info text, saved across recreation and reapplied by a posted
   * scrollTo once the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings hold the content of the info dialog. Each is saved in
   * onSaveInstanceState and restored in onCreate, so a rotated dialog can be refilled without a
   * new lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched, set before showDialog(3) and cleared when the lookup
   * finishes or fails. A non-null value restored in onCreate makes it request the playlist with a
   * max age of 0.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose lookup ended with a bare IOException; isNewTrackUrl returns
   * false for it, so later requests skip the network lookup. It is persisted under the
   * "LastBad7Html" key.
   */
  volatile String lastInvalidTrackUrl;
  /**
   * True when the track arrays need expanding through the playlist manager. That enables the
   * refresh action, the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Asks onServiceConnected or refreshAdapter to start track 0 once both the playlist and the
   * service exist; onCreate sets it false.
   */
  private boolean playFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null when the menu has not been created or the refresh action was
   * removed.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
   * animation when it sees this flag.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps the refresh action; it is saved in the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog (id 2) is shown. The dialog's OK and cancel listeners clear
   * it, and onPrepareDialog fills the view only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The list shown on screen; it may be the same object the service plays when onServiceConnected
   * adopts the service's copy.
   */
  private Playlist currentPlaylist;
  
  private MetadataLoader metadataLoader;
  /**
   * Passed to ListNames.getName to build the fallback share text when no track text is available.
   */
  int stationIndex = -1;
  /**
   * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track a permission
   * request is for, across the settings screen and the permission dialog; -1 means none is
   * pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;
  /**
   * Looked up only when a Stopped broadcast arrives and nulled in onStop; the progress code falls
   * back to the time text when it is null.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private PlayerType playerType;
  /**
   * A single Toast reused by showToast so that repeated toggles replace the message instead of
   * queuing new toasts.
   */
  private Toast toast;
  /**
   * Fallback tint until applyColors reads the toolbar theme; the buttons and the title and time
   * texts are drawn in it.
   */
  private int toolbarColor;
  private int accentColor;
  /**
   * serviceBound is true between onServiceConnected and unbinding; bindRequested stops onStart
   * from binding a second time while a bind is still waiting for its callback.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  /**
   * Menu switches read by onCreateItemContextMenu and onContextItemSelected; with these values the
   * context menu offers only share and track info.
   */
  private boolean showRingtoneOption;
  private boolean showNotificationOption;
  private boolean showAlarmOption;
  private boolean showShareOption;
  private boolean showShareAction;
  /**
   * Alternates on each blink tick to toggle the time display while playback is paused.
   */
  private boolean blinkVisible;
  
  /**
   * Created in the constructor. Lookup callbacks post to it so dialog and analytics work runs on
   * the thread that created the activity.
   */
  private final Handler handler;
  
  private BlinkTimer blinkTimer;
  
  /**
   * Self-rescheduling one-second refresh of the position display, started by updateNowPlaying.
   */
  private Runnable progressUpdater;

  public 
  Radio58607() 
  {
    // The constructor sets defaults and creates both service connections and the two runnables.
    // They must exist before onStart, because onStart binds with playerConnection.
    super();
    
    playerType = PlayerType.STREAM;
    
    toast = null;
    
    toolbarColor = 0xdfffffff;
    
    accentColor = toolbarColor;
    
    serviceBound = false;
    bindRequested = false;
    
    showRingtoneOption = false;
    showNotificationOption = false;
    showAlarmOption = false;
    showShareOption = true;
    showShareAction = true;

    blinkVisible = false;

    handler = new Handler();
    
    playerConnection = new ServiceConnection() {
      
        // The bind result arrives here. The method takes the service from the binder, refreshes
        // the controls, resumes blinking if our playlist is paused there, and then reconciles
        // playlists.
        public void onServiceConnected(ComponentName name, IBinder binder) {
          audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
          serviceBound = true;
          hasTimeDisplay();
          updateNowPlaying();
          
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) blinkTimer.start();
          }
          
          // Reconciliation: if the service already holds a non-empty playlist that is the same as
          // ours, its copy replaces ours and goes into the adapter, keeping the service's index
          // and state. If the service has none or an empty one, ours is handed over. A different
          // non-empty service playlist is left in place.
          if ((currentPlaylist != null) && (audioService != null)) {
            Playlist playlist = audioService.getPlaylist();
            
            if ((playlist != null) && (playlist.size() != 0)) {
              if (currentPlaylist.isSamePlaylist(playlist)) {
                currentPlaylist = playlist;
                audioService.retryCount = 3;
                audioService.setAutoResume(usesCacheService());
                usesCacheService();
                
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                
                if (adapter != null) 
                  adapter.setPlaylist(playlist);
              }
            } else {
              audioService.setPlaylist(currentPlaylist);
              audioService.retryCount = 3;
              audioService.setAutoResume(usesCacheService());
            }
            
            usesCacheService();
            
            // A track requested by the launching intent takes precedence over playFirstTrack; it
            // is consumed once and both requests are cleared.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              playFirstTrack = false;
              return;
            }
            
            if (playFirstTrack) {
              playTrack(0);
              playFirstTrack = false;
            }
          }
        }
        
        public void onServiceDisconnected(ComponentName name) {
          // Only the flag is reset; audioService keeps its reference until onDestroy.
          serviceBound = false;
        }
      };
      
    cacheConnection = new ServiceConnection() {
      
        public void onServiceConnected(ComponentName name, IBinder binder) {
          // After connecting, the cache service is pointed at "audio_cache.dat" and then told to
          // merge and delete this screen's own "Radio58607_cache.dat" file.
          audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
          cacheBound = true;
          audioCacheService.changeFile("audio_cache.dat");
          audioCacheService.mergeAndDelete("Radio58607_cache.dat");
          usesCacheService();
        }
        
        public void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          metadataLoader = null;
          usesCacheService();
        }
      };
    
    // Each tick shows the time view if blinkVisible is set and hides it otherwise, then flips the
    // flag, so two ticks make one blink.
    blinkTimer = new BlinkTimer(new Runnable() {
      
        public void run() {
          if (currentTimeView != null) {
            if (blinkVisible) 
              currentTimeView.setVisibility(View.VISIBLE);
            else 
              currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }
      });
      
    progressUpdater = new Runnable() {
      
        // Position -1 means the service has no position and is shown as 0:00. The runnable posts
        // itself again only while the service is playing, so updates stop after a pause or stop.
        public void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int pos = audioService.getPosition();
              
              if (pos != -1) {
                seekBar.setProgress(pos);
                setTimeText(TimeFormatter.format(pos));
              } else {
                seekBar.setProgress(pos);
                setTimeText("0:00");
              }
              
              if (audioService.isPlaying()) 
                seekBar.postDelayed(progressUpdater, 1000);
              
              return;
            }
            
            // Without a seek bar only the time text is updated, and rescheduling is posted on the
            // time view instead.
            hasTimeDisplay();
            
            int pos = audioService.getPosition();
            if (pos != -1) 
              setTimeText(TimeFormatter.format(pos));
            else 
              setTimeText("0:00"); 
            if (audioService.isPlaying()) 
              currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      };
  }
  
  
                          
  protected final boolean isHelperEnabled()
  {
    // Delegates to the shared helper with the key "none".
    return activityHelper.isEnabled(this, "none");
  }
  
  
  public final String[] getActivityClasses()
  {
    // Class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  
  protected final String getActivityTitle()
  {
    return getString(R.string.Radio58607_activity_title);
  }
  
  
  protected final void setContentLayout()
  {
    // The base class calls this to install audio_main, which holds the music_controls stub, the
    // recycler and the ad layout used in onCreate.
    setContentView(R.layout.audio_main);
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    // onCreate inflates the controls, wires the buttons and list, restores the saved state, reads
    // the launch request and then chooses how the playlist is obtained. The ordering matters
    // because setTrackTitle and refreshAdapter need the views found earlier.
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setActivityTitle(R.string.Radio58607_activity_title);
    
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    
    if (stub != null) {
      // The radio controls layout is inflated into the stub. NO_ID (-1) as the inflated id keeps
      // the id from the layout itself, and a failed inflate hides the stub.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Buttons are cached once; updatePlayButtons also looks them up lazily if they are still
    // missing.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null) 
      playButton.setOnClickListener(this);
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    
    if (pauseButton != null) 
      pauseButton.setOnClickListener(this);
    
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    
    if (stopButton != null) 
      stopButton.setOnClickListener(this);
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Item changes never resize the RecyclerView, which lets it skip a full relayout on adapter
    // updates.
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    boolean shouldShowTrackInfo = false;
    
    // Restores the fields written in onSaveInstanceState. A restored trackInfoItem means a lookup
    // was running when the activity was torn down.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastInvalidTrackUrl = savedInstanceState.getString("LastBad7Html");
      
      trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      
      if (trackInfoItem != null) {
        shouldShowTrackInfo = true;
      }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      
      if (statusText != null) {
        // The restored title is shown at once, before the service reconnects and may replace it.
        setTrackTitle(statusText);
      }
      
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    
    // The auto-play request is read only on a fresh launch, so a rotation does not replay the
    // track the intent asked for.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    playFirstTrack = false;
    
    // When the manager is idle, the playlist is either requested from it (expandable tracks) or
    // built here. When it is busy, the pending result arrives through PlaylistManagerReceiver
    // after onStart registers it.
    if (!Radio58607_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio58607_track_types, R.array.Radio58607_track_files);
      
      if (playlistExpandable) {
        needRefreshAction = true;
        
        // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000), the max age handed to the manager; 0 is
        // passed instead when the info dialog was showing or a lookup was running.
        long maxAge = 86400000L;
        
        if ((showingTrackInfo) || (shouldShowTrackInfo)) {
          maxAge = 0L;
        }
        
        loadPlaylist(maxAge);

      } else {
        // Non-expandable tracks become a playlist right away from the file, title, description and
        // type arrays, with automatic loading, repeat off and this class recorded as the owner.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio58607/radio_playlist_341749_214224_58607";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio58607_track_files, R.array.Radio58607_track_titles, R.array.Radio58607_track_descriptions, R.array.Radio58607_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        currentPlaylist = trackBuilder.build();

        refreshAdapter();
      }
    } else {
      // A restored instance keeps its saved playlistExpandable and needRefreshAction; a fresh one
      // computes them. A running expansion restarts the refresh spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio58607_track_types, R.array.Radio58607_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      if (Radio58607_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys control playback volume on this
    // screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // Ad banner loads into the content ad layout; refreshAds repeats this.
    AdManager.loadBanner(this, adLayout);
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    if (display != null) {
      // The current screen rotation is recorded when a display is available.
      rotation = display.getRotation();
    }
    
    // -1 asks applyColors to take the color from the toolbar theme.
    applyColors(-1);
  }
  
  private void 
  applyColors(int backgroundColor)
  {
    // -1 means use the primary color of the toolbar theme; if that theme attribute resolves to 0,
    // the previous toolbarColor stays.
    if (backgroundColor == -1) {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      
      if (theme != 0) 
        toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
    } else {
        toolbarColor = backgroundColor;
    }
    
    // accentColor defaults to the toolbar color and is replaced by the theme's secondary color
    // when the theme exists.
    accentColor = toolbarColor;
    
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    
    if (theme != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
    }
    
    // Play, pause and stop icons are tinted with SRC_IN, so their shapes keep their alpha but take
    // the toolbar color; title and time text use the same color.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    
    if (playButton != null) {
      playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    
    if (pauseButton != null) {
      pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView titleView = (TextView)findViewById(R.id.track_title);
    
    if (titleView != null) {
      titleView.setTextColor(toolbarColor);
    }
    
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    
    if (currentTimeView != null) {
      currentTimeView.setTextColor(toolbarColor);
    }
    
    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    
    if (stopButton != null) {
      stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  protected final void applyColors(int background, int themeBackground)
  {
    // -1 leaves the controls background untouched; the theme color is then applied to buttons and
    // texts in any case.
    if (background != -1) {
      controlsBackground = background;
      
      LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(controlsBackground);
      }
    }
    
    applyColors(themeBackground);
  }
  
  private static String getEventName()
  {
    // Produces "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  protected void onStart()
  {
    // onStart re-reads the player type, binds to AudioService if no bind exists or is pending,
    // registers the three local receivers, then refreshes the now-playing display.
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // The bindRequested check prevents a second bind if onStart runs again before
    // onServiceConnected has fired.
    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      
      Intent playerIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
      
      playerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 3);
      
      // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not running.
      bindService(playerIntent, playerConnection, 1);
    }
    
    // The audio receiver listens for the service's state, now-playing text, position, track and
    // error broadcasts; the DEFAULT category is added to the filter as well.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
      
      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      
      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
      
      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
      
      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
      
      intentFilter.addCategory("android.intent.category.DEFAULT");
      
      audioServiceReceiver = new AudioServiceReceiver();
      
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    
    // Ringtone results arrive as RINGTONE_SET or ERROR from SetRingtoneService.
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
      

      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
      
      intentFilter.addCategory("android.intent.category.DEFAULT");
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    
    // Playlist manager outcomes: loaded, not loaded, saved, expanded and error, all under this
    // screen's own action prefix.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      

      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.PLAYLIST_SAVED");
      

      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      

      intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.ERROR");
      

      intentFilter.addCategory("android.intent.category.DEFAULT");
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    
    updateNowPlaying();
  }
  
  protected void onRestart()
  {
    // After the activity was stopped, an expandable playlist is refreshed according to the
    // manager's status: EXPANDED reruns the expansion, SAVED reloads the stored file with the
    // 24-hour max age, and other statuses do nothing.
    super.onRestart();
    
    if (playlistExpandable) {
      AdManager.refresh();
      
      PlaylistStatus playlistStatus = Radio58607_PlaylistManager.getStatus(this);
      
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
        return;
      }
    }
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  protected void onPause()
  {
    super.onPause();
    // List position and current track are stored each time the screen leaves the foreground;
    // refreshAdapter restores the position.
    savePosition();
    retainingInstance = false;
  }
  
  public final void refreshAds()
  {
    // Reloads the banner after the base refresh.
    super.refreshAds();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }
  
  protected void onStop()
  {
    // onStop saves the playlist unless the manager is already saving or expanding, stops the cache
    // task, unbinds the service, unregisters receivers and drops cached views.
    super.onStop();
    
    if ((playlistExpandable) && (!Radio58607_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    
    if (playlistCacheTask != null) {
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }
    
    // Both flags are reset so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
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
    
    // These views are looked up again on next use; a null trackTitleView also lets
    // updateNowPlaying rewrite the title.
    trackTitleView = null;
    seekBar = null;
    
    // Collapses the refresh action and clears any pending spinner request.
    stopRefreshAnimation();
  }
  
  protected void onDestroy()
  {
    // The info lookup is cancelled and its item cleared before teardown; the blink timer is
    // stopped so it no longer runs the blink runnable.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    
    trackInfoItem = null;
    audioService = null;
    
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    super.onDestroy();
  }
  
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // The item of an unfinished lookup is saved as a Parcelable so onCreate can tell that one was
    // running.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    
    outState.putString("LastBad7Html", lastInvalidTrackUrl);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // Scroll offset is read only while the info dialog is showing and its view exists; otherwise
    // the last stored value is saved.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        int scrollY = scrollView.getScrollY();
        
        trackInfoScrollY = scrollY;
        
        outState.putInt("TrackInfoScrollY", scrollY);
      }
    }
    
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  private void 
  expandPlaylist()
  {
    // Asks the manager service to rebuild the playlist from the resource arrays. It first
    // publishes an empty playlist with the same path, modes and owner as the manager's current
    // one. The result comes back as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
    Intent playlistIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio58607_PlaylistManager.class);
    
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio58607/radio_playlist_341749_214224_58607";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio58607_PlaylistManager.setCurrentPlaylist(builder.build());
    
    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Radio58607_track_files);
    
    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio58607_track_titles);
    
    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio58607_track_descriptions);
    
    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio58607_track_types);
    
    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Radio58607_playlist.json");
    
    // SAVE_AFTER_EXPANDING makes the manager write Radio58607_playlist.json itself, which is why
    // the EXPANDED branch of the receiver does not call savePlaylist.
    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(playlistIntent);
    
    // Spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
    startRefreshAnimation();
  }
  
  private void 
  refreshAdapter()
  {
    // refreshAdapter binds currentPlaylist to the list, restores the scroll position, then starts
    // a requested track if the service is free. Nothing is done before onCreate has found the
    // RecyclerView.
    if (recyclerView == null) {
      return;
    }
    
    // The first call creates the adapter with the radio row layout; later calls swap the playlist
    // into the existing adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio58607));

    } else {

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      
      if (adapter != null) 
        adapter.setPlaylist(currentPlaylist);
    }
    
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    
    if (prefs != null) {
      // Position saved by savePosition, defaulting to 0.
      int listIndex = prefs.getInt("listIndex", 0);
      
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    
    // Playback requests wait for both the playlist and the service; the flags stay set, so
    // onServiceConnected can act on them later.
    if ((currentPlaylist == null) || (audioService == null)) {
      return;
    }
    boolean samePlaylist;
    if (autoPlayTrack >= 0) {
      samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
      

      // A requested track starts only if the service is stopped, or paused on a different
      // playlist. For example, with the service paused on this playlist at track 4 and
      // autoPlayTrack 2, nothing plays and the request is dropped.
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
        playTrack(autoPlayTrack);
      }
      
      autoPlayTrack = -1;
    } else {
      if (!playFirstTrack) {
        return;
      }
      samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
      

      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
        playTrack(0);
      }
    }
    
    playFirstTrack = false;
  }
  
  public final void 
  onItemClick(int trackIndex)
  {
    // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
    if (trackIndex < 0) {
      return;
    }
    
    playTrack(trackIndex);
    
    // After starting the track, a Play event is sent to Analytics.
    getEventName();
    getString(R.string.Radio58607_activity_title);
    Analytics.trackEvent("Radio", "Play", "Radio58607");
  }
  
  private void 
  playTrack(int trackIndex)
  {
    // playTrack selects trackIndex in our playlist, takes the item from the adapter at the same
    // position, hands our playlist to the service and sends it the play action. Without an item or
    // a bound service it only updates the index.
    if (currentPlaylist != null) 
      currentPlaylist.setCurrentIndex(trackIndex);
    
    AudioItem audioItem = null;
    
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    
    if (adapter != null) 
      audioItem = (AudioItem)adapter.getItem(trackIndex);
    
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(currentPlaylist);
      // Three retries are allowed; auto-resume is off for a track chosen by the user.
      audioService.retryCount = 3;
      audioService.setAutoResume(false);
      
      Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      

      audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
      
      startService(audioIntent);
      // Clearing the cached title view lets updateNowPlaying write the new track's title.
      trackTitleView = null;
      
      // If the service is not bound yet, the same play intent is used to bind; onServiceConnected
      // then updates the display.
      if (!serviceBound) {
        bindRequested = true;
        
        bindService(audioIntent, playerConnection, 1);
      } else {
        updateNowPlaying();
      }
    }
  }
  
  private SharedPreferences getPrefs() {
    // Repeat and shuffle modes are kept in this named preferences file, separate from the
    // activity's own getPreferences file that holds the list position.
    return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private void
  setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    // The mode goes to the service and to our playlist, then is stored under REPEAT_MODE with
    // commit(), which writes synchronously; a toast appears only for non-empty text.
    if (audioService != null) { audioService.setRepeatMode(mode);
    }
    if (currentPlaylist != null) { currentPlaylist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }
  
  private void 
  setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    // Shuffle mode is set on our playlist and on whatever playlist object the service holds, then
    // stored under PLAYLIST_MODE.
    if (currentPlaylist != null) { currentPlaylist.shuffleMode = mode;
    }
    Playlist svcPlaylist = null;
    
    if (audioService != null) { svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null) { svcPlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    
    if ((toastText != null) && (toastText.length() > 0)) 
      showToast(toastText);
  }
  
  private Playlist.ShuffleMode
  getShuffleMode()
  {
    // The mode starts as SEQUENTIAL. The fallback chain below (our playlist, then the service,
    // then SEQUENTIAL) runs only when it is null.
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }
  
  private void 
  savePosition()
  {
    // savePosition records the first fully visible row, and the current playlist's playback state
    // and index, in the activity preferences.
    if (layoutManager == null) {
      return;
    }
    
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    
    // -1 means no row is fully visible or the list is empty; position 0 is stored instead.
    if (listIndex == -1) {
      listIndex = 0;
    }
    
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        
        if (currentPlaylist != null) {
          editor.putString("playerState", currentPlaylist.playbackState.name());
          editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
        }
        
        editor.commit();
      }
    }
  }
  

  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    // Show-as-action value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar
    // with the share icon; otherwise the share item is removed.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        

        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh action exists only for expandable playlists; a spinner requested before the menu
    // existed starts now that refreshItem is known.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      
      if (startProgressWhenActionReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      
      menu.removeItem(R.id.refresh);
    }
    
    // The base class finishes building the menu from the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    
    // Each recognized item sets handled so the base class is skipped. The shuffle cases leave it
    // false, so those items also reach super.onOptionsItemSelected.
    switch (item.getItemId()) {

      case R.id.stop: 
        if (audioService != null) {
          Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(svcIntent);
        }
        handled = true;
        
        break;
        
      case R.id.goto_current_track: 
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
        
      // Repeat choices apply only once a playlist exists; without one the item falls through to
      // the base class.
      case R.id.repeat_mode_off: 
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        

        break;
        
      case R.id.repeat_mode_all: 
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        

        break;
        
      case R.id.repeat_mode_single: 
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        

        break;
        
      case R.id.shuffle_mode_on: 
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        
        break;
        
      case R.id.shuffle_mode_off: 
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        
        break;
        
      case R.id.share: 
      {
        // Share text, in order of preference: the service's now-playing text (unless it is the
        // no_track string) plus the URI for remote items, then the text of our playlist's current
        // item, then the station name wrapped in listening_to.
        String sendText = "";
        if ((audioService != null) && (audioService.hasTrack())) {
          String playingTrackTitle = audioService.getNowPlayingText();
          
          if ((playingTrackTitle != null) && (playingTrackTitle.length() > 0) && (!playingTrackTitle.equals(getString(R.string.no_track))))

          {
            sendText = getString(R.string.listening_to, new Object[] { playingTrackTitle });
          }
          
          AudioItem audioItem = audioService.getCurrentItem();
          
          if ((audioItem != null) && (audioItem.isRemote())) {
            if (sendText.length() > 0) { sendText = sendText + " ";
            }
            sendText = sendText + audioItem.uri;
          }
        } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
          sendText = getNowPlayingText(currentPlaylist.getCurrentItem());
        }
        
        if (sendText.length() == 0) {
          sendText = getString(R.string.listening_to, new Object[] { ListNames.getName(this, stationIndex) });
        }
        

        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", sendText);
        

        startActivity(sendIntent);
        handled = true;
        break;
      }
        
      case R.id.refresh: 
        // Position is saved before the expansion replaces the adapter's playlist, so
        // refreshAdapter can scroll back to it.
        savePosition();
        expandPlaylist();
        getEventName();
        getString(R.string.Radio58607_activity_title);
        // Sends two Refresh events, one labelled with this screen and one with no label.
        Analytics.trackEvent("Radio", "Refresh", "Radio58607");
        Analytics.trackEvent("Radio", "Refresh", null);
        
        handled = true;
      }
      
      if (!handled) {
        return super.onOptionsItemSelected(item);
      }
      return true;
  }
  
  private boolean
  isPlayingPlaylist() 
  {
    // True only when the service is bound and holds the same playlist as currentPlaylist; the
    // controls and the broadcast handling depend on this check.
    return (audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
  {
    // Group ids select the action and the item id carries the track index, which
    // onContextItemSelected reads back. Invalid indices get no menu entries.
    if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(trackIndex))) {
      AudioItem audioItem = currentPlaylist.getItem(trackIndex);
      

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        


        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      

      // A ringtone is offered only on devices with telephony; the other entries depend only on
      // their switches.
      if ((showRingtoneOption) && (hasPhoneService())) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      if (showNotificationOption) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      if (showAlarmOption) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      if (showShareOption) { menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  public boolean onContextItemSelected(MenuItem item)
  {
    // The menu item id is the track index, and -1 goes to the base class; the group id chooses the
    // case below.
    int trackIndex = item.getItemId();
    boolean handled;
    if (trackIndex == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId())
    {


    case 11: 
      if (currentPlaylist != null) {
        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
        
        // Download-then-play applies to downloadable, non-live items. It builds a PendingIntent
        // for the PLAY action carrying the track, playlist id, manager prefix and title, plus a
        // nested PendingIntent that reloads the saved playlist.
        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
          // IdGenerator supplies the request codes, so each PendingIntent stays distinct instead
          // of replacing an earlier one with the same target.
          int playRequestCode = IdGenerator.next();
          
          Playlist playlist = currentPlaylist;
          String playTitle = selectedItem.title;
          Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
          

          playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
          

          playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 3);
          
          if (playlist != null) {
            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
          }
          

          playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Radio58607_PlaylistManager.getActionPrefix());
          

          if ((playTitle != null) && (!playTitle.isEmpty())) {
            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", playTitle);
          }
          

          Intent playlistLoadIntent = Radio58607_PlaylistManager.createLoadIntent(this, "Radio58607_playlist.json");
          

          playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
          



          PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
          
          if (autoplayIntent != null) {
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent carrying the autoplay PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
              
              downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
              
              downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoplayIntent);
              
              startService(downloadIntent);
            }
            getEventName();
            getString(R.string.Radio58607_activity_title);
            Analytics.trackEvent("Radio", "Play", "Radio58607");
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
            
              .show();
          }
        }
      }
      handled = true;
      break;
      

    case 12: 
      if (currentPlaylist != null) {
        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
        
        // Plain download without autoplay, with the same conditions and the same intent fallback.
        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
        {

          if (audioCacheService != null) {
            audioCacheService.download(selectedItem.uri);
          } else {
            Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            
            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
            
            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
            
            startService(downloadIntent);
          }
        }
      }
      
      handled = true;
      break;
      

    case 13: 
      // Cancelling a download is possible only when the cache service is bound.
      if (currentPlaylist != null) { if (audioCacheService != null) {
          AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
          
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
      }
      handled = true;
      break;
      

    case 14: 
      playTrack(trackIndex);
      getEventName();
      getString(R.string.Radio58607_activity_title);
      Analytics.trackEvent("Radio", "Play", "Radio58607");
      

      handled = true;
      break;
      

    case 15: 
      playTrack(trackIndex);
      getEventName();
      getString(R.string.Radio58607_activity_title);
      Analytics.trackEvent("Radio", "Play", "Radio58607");
      

      handled = true;
      break;
      

    case 16: 
      // Pause and stop act only when the chosen track is the current track of the playlist the
      // service is playing.
      if (audioService != null) { if (currentPlaylist != null)
        {
          boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          

          if ((isPlaying) && (currentPlaylist.isCurrentIndex(trackIndex))) {
            audioService.retryCount = 3;
            audioService.setAutoResume(false);
            
            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

            startService(svcIntent);
          }
        }
      }
      handled = true;
      break;
      

    case 17: 
      if (audioService != null) { if (currentPlaylist != null)
        {
          boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          

          if ((isPlaying) && (currentPlaylist.isCurrentIndex(trackIndex))) {
            audioService.retryCount = 3;
            audioService.setAutoResume(false);
            
            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(svcIntent);
          }
        }
      }
      handled = true;
      break;
      

    case 18: 
      if (audioService != null) { if (currentPlaylist != null)
        {
          boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          

          // If the chosen track is playing, the service seeks to 0 and any stored progress is
          // reset. For other tracks only the stored progress is reset, which needs the cache
          // service. The list is redrawn whenever something was reset.
          if ((isPlaying) && (currentPlaylist.isCurrentIndex(trackIndex))) {
            audioService.retryCount = 3;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            
            if (audioCacheService != null)
              audioCacheService.setProgress2(currentPlaylist.getUri(trackIndex), 0);
            isPlaying = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(currentPlaylist.getUri(trackIndex), 0);
            isPlaying = true;
          } else {
            isPlaying = false;
          }
          
          if (isPlaying) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged();
            }
          }
        }
      }
      handled = true;
      break;
      

    case 19: 
      if (currentPlaylist != null) {
        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
        
        // Deletes the cached copy, directly or through a DELETE intent when the cache service is
        // not bound.
        if (selectedItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(selectedItem.uri);
          } else {
            Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            
            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
            


            startService(deleteIntent);
          }
        }
      }
      handled = true;
      break;
      

    case 4: 
      if (showShareOption) {
        Intent shareIntent = null;
        
        if (currentPlaylist != null) {
          AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
          
          if (selectedItem != null) {
            // Share text comes from getNowPlayingText for the chosen item; errors are reported by
            // toast and no chooser is started.
            String sendText = getNowPlayingText(selectedItem);
            

            if (sendText.length() == 0) {
              sendText = getString(R.string.listening_to, new Object[] { ListNames.getName(this, stationIndex) });
            }
            

            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", sendText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            
              .show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      handled = true;
      break;
      


    case 1: 
      if (showRingtoneOption) {
        // Setting a sound takes two steps: the system write-settings permission first, then
        // storage. Each path records the pending type and track.
        if (!canWriteSettings()) {
          requestWriteSettingsPermission(1, trackIndex);
        }
        else {
          requestStoragePermission(1, trackIndex);
        }
      }
      
      handled = true;
      break;
      
    case 2: 
      if (showNotificationOption) {
        if (!canWriteSettings()) {
          requestWriteSettingsPermission(2, trackIndex);
        }
        else {
          requestStoragePermission(2, trackIndex);
        }
      }
      
      handled = true;
      break;
      
    case 3: 
      if (showAlarmOption) {
        if (!canWriteSettings()) {
          requestWriteSettingsPermission(3, trackIndex);
        }
        else {
          requestStoragePermission(3, trackIndex);
        }
      }
      
      handled = true;
      break;
      
    case 6: 
      if (currentPlaylist != null) {
        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
        
        if (selectedItem != null) {
          // The item is recorded and the progress dialog opened; onPrepareDialog(3) starts the
          // lookup.
          selectedItem.type.isLiveStream();
          trackInfoItem = selectedItem;
          
          showDialog(3);
        }
      }
      handled = true;
      break;
      
    default: 
      return super.onContextItemSelected(item);
    }
    

    return handled;
  }
  
  private void 
  requestStoragePermission(int permissionType, int trackIndex)
  {
    // The type and track are stored first, because the permission result or the rationale dialog
    // needs them after this method returns.
    pendingPermissionType = permissionType;
    pendingPermissionItem = trackIndex;
    
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request), 
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
              switch (button) {
              case DialogInterface.BUTTON_POSITIVE: 
                // The request code is the permission type, so onRequestPermissionsResult can tell
                // ringtone (1), notification (2) and alarm (3) apart.
                ActivityCompat.requestPermissions(Radio58607.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                



                break;
              


              case DialogInterface.BUTTON_NEGATIVE: 
              default: 
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                
                break;
              }
            }
          }, 
          
          new DialogInterface.OnCancelListener() {
            
            public void onCancel(DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingPermissionItem = -1;
            }
          });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
      }
      

      return;
    }
    
    // With storage already granted, the menu type maps to a sound type: 1→1, 2→2 and 3→4, the
    // codes getSoundTypeName accepts.
    switch (permissionType) {
    case 1: 
      setSound(trackIndex, 1);
      break;
    case 2: 
      setSound(trackIndex, 2);
      break;
    case 3: 
      setSound(trackIndex, 4);
      break;
    }
    
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }
  
  private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // OK and Cancel share one click listener that tells them apart by the button argument;
    // dismissing the dialog goes to the cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
      .create().show();
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1: 
      // An empty result array, as when the request is interrupted, counts as a denial; the track
      // comes from pendingPermissionItem.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setSound(pendingPermissionItem, 1);
      }
      

      break;
      
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setSound(pendingPermissionItem, 2);
      }
      

      break;
      
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setSound(pendingPermissionItem, 4);
      }
      

      break;
      
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    

    // The pending request is cleared after every result, granted or not.
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }
  
  private void requestWriteSettingsPermission(int permissionType, int trackIndex)
  {
    pendingPermissionType = permissionType;
    pendingPermissionItem = trackIndex;
    
    showPermissionRationale(getString(R.string.write_settings_permission_request), 
    
      new DialogInterface.OnClickListener() {
      
      public void onClick(DialogInterface dialog, int button) {
        switch (button) {
        case DialogInterface.BUTTON_POSITIVE: 
          // Opens the system screen that grants WRITE_SETTINGS to this package; request code 50
          // brings the result back to onActivityResult.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          
          intent.setData(Uri.parse("package:" + getPackageName()));
          
          startActivityForResult(intent, 50);
          break;
        

        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }
        
      }
    }, 
      new DialogInterface.OnCancelListener() {
      
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    });
  }
  
  private boolean canWriteSettings()
  {
    // From API 23 the permission is checked at run time; on earlier versions this returns true.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    
    return true;
  }
  
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Clearing the task and item first lets a new lookup start; the dialog work itself is posted
    // to the handler.
    trackInfoTask = null;
    trackInfoItem = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        
        public void run() {
          removeDialog(3);
          
          // A reference comparison with ShoutcastInfo.empty(); stream details are used only for
          // any other non-null info.
          if ((info != null) && (info != ShoutcastInfo.empty()))
          {
            String lineEnding = System.getProperty("line.separator");
            
            // With a song title, the title reads as the item title, a blank line, then the song;
            // the details block lists online status, current and unique listeners, peak, maximum
            // and bitrate, one per line.
            if (info.getSongTitle().length() > 0) trackInfoTitle = (item.title + lineEnding + lineEnding + info.getSongTitle()); else
              trackInfoTitle = item.title;
            trackInfoShoutcast = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + lineEnding + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + lineEnding + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + lineEnding + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          
          trackInfoDescription = item.description;
          
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          
          showDialog(2);
          
          // The Analytics label depends on whether the URI differs from the last one that failed.
          if (isNewTrackUrl(item.uri)) {
            Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");


          }
          else
          {

            Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }
  

  /**
   * False for a null URL and for the URI stored in lastInvalidTrackUrl; true otherwise.
   */
  private boolean isNewTrackUrl(String url) { return (url != null) && (!url.equals(lastInvalidTrackUrl)); }
  
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    
    switch (id) {
    // Id 2 is the info dialog, whose view stays in trackInfoView for onPrepareDialog and saved
    // state; OK and cancel both clear showingTrackInfo.
    case 2: 
      LayoutInflater inflater = LayoutInflater.from(this);
      
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      })
        .create();
      
      break;
      
    case 3: 
      // Id 3 is an indeterminate progress dialog; cancelling it cancels the running lookup and
      // removes the dialog so it is rebuilt next time.
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            
            trackInfoTask = null;
            trackInfoItem = null;
            
            removeDialog(3);
          }
        }
      });
      



      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    
    return dialog;
  }
  
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For id 2 each section (artist, album, year, stream details, description) shows its heading,
    // separator and text when the value is non-empty and hides all three otherwise.
    View view; View separator; TextView textView; if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        
        if (textView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        
        view = trackInfoView.findViewById(R.id.artist_heading);
        separator = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) { textView.setVisibility(View.GONE);
          }
        }
        

        view = trackInfoView.findViewById(R.id.album_heading);
        separator = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) { textView.setVisibility(View.GONE);
          }
        }
        

        view = trackInfoView.findViewById(R.id.year_heading);
        separator = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) { textView.setVisibility(View.GONE);
          }
        }
        

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        separator = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) { textView.setVisibility(View.GONE);
          }
        }
        

        view = trackInfoView.findViewById(R.id.description_heading);
        separator = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the text is laid out; an immediate scrollTo
            // could be limited by the old content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (view != null) { view.setVisibility(View.GONE);
          }
          if (separator != null) { separator.setVisibility(View.GONE);
          }
          if (textView != null) { textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // For id 3 the lookup starts. Live streams use StreamInfoTask unless their URI failed
      // before, asset items use AssetInfoTask, and other items use FileInfoTask.
      final AudioItem item = trackInfoItem;
      
      if (item != null)
      {
        if (item.type.isLiveStream()) {
          if (isNewTrackUrl(item.uri)) {
            trackInfoItem = item;
            
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              
              // Error code -1 becomes an IOException without a message; other codes pass null and
              // are logged as "Error: Unknown".
              public void onError(String url, int code) { onTrackInfoError(code == -1 ? new IOException() : null); }
              public void onTrackInfoError(final Exception e) {
                trackInfoTask = null;
                trackInfoItem = null;
                
                if (handler != null) {
                  handler.post(new Runnable() {
                    
                    public void run() {
                      removeDialog(3);
                      
                      String message = "Error";
                      
                      if (e != null) {
                        String errorName = e.getClass().getName();
                        
                        if ((errorName != null) && (errorName.length() > 0)) message = message + ": " + errorName;
                        String errorMessage = e.getLocalizedMessage();
                        
                        if ((errorMessage != null) && (errorMessage.length() > 0)) message = message + " " + errorMessage;
                      } else {
                        message = message + ": Unknown";
                      }
                      
                      // A message-less IOException yields exactly "Error: java.io.IOException".
                      // Only that case stores the stream's URI in lastInvalidTrackUrl, so the next
                      // request for it shows empty info without a network call.
                      String ioErr = "Error: " + IOException.class.getName();
                      
                      if (ioErr.equals(message)) {
                        Analytics.trackEvent("Radio", "Show Track Info", "IOException");
                        

                        lastInvalidTrackUrl = item.uri;
                      } else {
                        Analytics.trackEvent("Radio", "Show Track Info", message);
                      }
                    }
                  });
                }

              }
              
              public void onTrackInfo(ShoutcastInfo info)
              {
                showTrackInfo(item, info);
              }

            };
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          } else {
            // A stream that failed before goes straight to the dialog with empty info.
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        }
        else {
          trackInfoItem = item;
          
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            
            public void onTrackInfoError(final Exception e) {
              trackInfoTask = null;
              trackInfoItem = null;
              
              if (handler != null) {
                handler.post(new Runnable() {
                  
                  public void run() {
                    removeDialog(3);
                    
                    String message = "Error";
                    
                    if (e != null) {
                      String errorName = e.getClass().getName();
                      
                      if ((errorName != null) && (errorName.length() > 0)) message = message + ": " + errorName;
                      String errorMessage = e.getLocalizedMessage();
                      
                      if ((errorMessage != null) && (errorMessage.length() > 0)) message = message + " " + errorMessage;
                    } else {
                      message = message + ": Unknown";
                    }
                    
                    Analytics.trackEvent("Radio", "Show Track Info", message);
                  }
                });
              }
            }
            

            public void onTrackInfo(final ShoutcastInfo info)
            {
              trackInfoTask = null;
              trackInfoItem = null;
              
              if (handler != null) {
                handler.post(new Runnable() {
                  
                  public void run() {
                    removeDialog(3);
                    
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                      String lineEnding = System.getProperty("line.separator");
                      
                      // Same title and details composition as showTrackInfo, here for files and
                      // assets; it is logged as "Simple Playlist".
                      if (info.getSongTitle().length() > 0) trackInfoTitle = (item.title + lineEnding + lineEnding + info.getSongTitle()); else
                        trackInfoTitle = item.title;
                      trackInfoShoutcast = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + lineEnding + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + lineEnding + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + lineEnding + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));
                    }
                    else
                    {
                      trackInfoTitle = item.title;
                      trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(2);
                    
                    Analytics.trackEvent("Radio", "Show Track Info", "Simple Playlist");
                  }
                });
              }
            }
            

          };
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            
            try
            {
              String assetFileUriStr = item.uri;
              // Asset paths are prefixed with the playlist folder when it is non-empty; for
              // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
              String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
              String assetFilename; if (assetFolder != null) { if (!"".equals(assetFolder)) {
                  assetFilename = assetFolder + "/" + assetFileUriStr;
                } else
                  assetFilename = assetFileUriStr;
              } else
                assetFilename = assetFileUriStr;
              
              // openFd can throw IOException, for instance for a missing asset; the handler below
              // dismisses the progress dialog and logs the failure.
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
            } catch (IOException e) {
              e.printStackTrace();
              
              trackInfoTask = null;
              trackInfoItem = null;
              
              if (handler != null) {
                handler.post(new Runnable() {
                  
                  public void run() {
                    removeDialog(3);
                    
                    Analytics.trackEvent("Radio", "Show Track Info", "Asset completely unavailable");
                  }
                });
              }
              
              return;
            }
          }
          else {
            FileInfoTask fileTask = new FileInfoTask(listener);
            
            trackInfoTask = fileTask;
            
            fileTask.execute(new String[] { item.uri });
          }
        }
      }
      else {
        // Without an item the progress dialog is just dismissed.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(3);
            }
          });
        }
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // On return from the write-settings screen, a granted permission continues to the storage step
    // for the pending request; a refusal clears it.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionItem != -1))
        {
          requestStoragePermission(pendingPermissionType, pendingPermissionItem);

        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    }
    

    super.onActivityResult(requestCode, resultCode, intent);
  }
  
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    

    // Devices whose phone type is PHONE_TYPE_NONE have no telephony; if no TelephonyManager is
    // returned, the device is treated as having one.
    if (manager != null) 
      return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return true;
  }
  
  private void
  setSound(int trackIndex, int soundType)
  {
    // Setting a sound needs mounted external storage, a valid non-live item and, for ringtones,
    // telephony; each failure shows its own toast.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem selectedItem = null;
      
      if (currentPlaylist != null) {
        if (currentPlaylist.isValidIndex(trackIndex)) { selectedItem = currentPlaylist.getItem(trackIndex);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getSoundTypeName(soundType) }), Toast.LENGTH_LONG)
            
              .show();
            return;
          }
          

          if ((!hasPhoneService()) && (soundType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
              .show();
            return;
          }
          
          // The item, its playlist folder and the sound type go to SetRingtoneService; its outcome
          // is broadcast back to SetRingtoneReceiver.
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          

          ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", selectedItem);
          

          ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          

          ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", soundType);
          
          startService(ringtoneIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getSoundTypeName(soundType) }), Toast.LENGTH_LONG)
      

        .show();
    }
  }
  
  private String getSoundTypeName(int type) {
    String name = null;
    
    // Only the codes 1, 2 and 4 have names; any other value throws IllegalArgumentException.
    switch (type) {
    case 1:  name = getString(R.string.ringtone); break;
    case 2:  name = getString(R.string.notification_sound); break;
    case 4:  name = getString(R.string.alarm_sound); break;
    
    default:  throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return name;
  }
  
  private String
  getNowPlayingText(AudioItem audioItem)
  {
    // Builds "title (album, artist, year)" with only the parts present, then adds the URI for
    // remote items. For example, title "Song", artist "Band" and year "1999" give "Song (Band,
    // 1999)". Without a title the URI alone is used. The result is wrapped in listening_to.
    String nowPlayingText = "";
    
    if (audioItem != null) {
      String title = audioItem.title;
      
      if ((title != null) && (title.length() > 0)) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        
        if ((hasAlbum) || (hasArtist) || (hasYear)) {
          title = title + " (";
          
          if (hasAlbum) {
            title = title + album;
            
            if (hasArtist) { title = title + ", " + artist;
            }
            if (hasYear) { title = title + ", " + year;
            }
          }
          else if (hasArtist) {
            title = title + artist;
            
            if (hasYear) { title = title + ", " + year;
            }
          }
          else if (hasYear) { title = title + year;
          }
          
          title = title + ")";
        }
        
        if (audioItem.isRemote()) {
          if (title.length() > 0) { title = title + " ";
          }
          title = title + audioItem.uri;
        }
        
        nowPlayingText = title;
      } else {
        String uri = audioItem.uri;
        
        if ((uri != null) && (uri.length() > 0)) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { nowPlayingText });
  }
  
  public void
  onClick(View v)
  {
    if (v == null) {
      return;
    }
    
    int id = v.getId();
    Intent audioIntent;
    
    // Play hands our playlist to the service and starts our current index, or 0 without a
    // playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.retryCount = 3;
        
        audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        

        audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
        

        audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 3);
        
        startService(audioIntent);
        getEventName();
        getString(R.string.Radio58607_activity_title);
        Analytics.trackEvent("Radio", "Play", "Radio58607");
      }
    }
    else
    {
      if (id == R.id.pause) {
        if (audioService != null) {
          audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          
          startService(audioIntent);
        }
      }
      else
      {
        if (id == R.id.stop) {
          if (audioService != null) {
            audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            
            startService(audioIntent);
          }
        }
        else
        {
          // If the service is playing our playlist, it moves to the previous or next track.
          // Otherwise only our playlist's index moves and the list is redrawn, without starting
          // playback.
          if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
              audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
              

              startService(audioIntent);
            } else if (currentPlaylist != null) {
              currentPlaylist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) { adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
          }
          else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
              audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
              

              startService(audioIntent);
            } else if (currentPlaylist != null) {
              currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) { adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
          }
          else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator switches between SHUFFLE and SEQUENTIAL according to
            // getShuffleMode and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            
          }
          else if (id == R.id.indicator_repeat) {
            // The repeat indicator chooses the next mode in the cycle off → one track → all tracks
            // → off, starting from the mode held in the local variable.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            
            switch (mode) {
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
  
  private void startRefreshAnimation()
  {
    // With no menu yet, the request is remembered; onCreateOptionsMenu starts the spinner once
    // refreshItem exists.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      
      startProgressWhenActionReady = false;
    } else {
      startProgressWhenActionReady = true;
    }
  }
  
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    
    // Also cancels a pending request so a later menu creation does not restart the spinner.
    startProgressWhenActionReady = false;
  }
  
  private void updateNowPlaying()
  {
    // updateNowPlaying refreshes title, time and buttons only while the service plays our
    // playlist.
    if ((audioService == null) || (!isPlayingPlaylist())) {
      return;
    }
    
    if (audioService.hasTrack()) {
      // The title is written only when the cached view is null (first use, after playTrack, or
      // after onStop); otherwise the broadcast receiver keeps it current.
      if (trackTitleView == null) {
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }
      
      int currentTimeMillis = audioService.getPosition();
      
      if (currentTimeMillis != -1) {
        setTimeText(TimeFormatter.format(currentTimeMillis));
      } else {
        setTimeText("0:00");
      }
      
      // The progress updater starts only while playing and stops rescheduling once playback ends.
      if ((audioService.isPlaying()) && 
        (currentTimeView != null)) {
        currentTimeView.postDelayed(progressUpdater, 1000L);
      }
      

    }
    else
    {
      setTimeText("0:00");
    }
    
    updatePlayButtons(audioService.isPlaying());
  }
  
  private void 
  loadPlaylist(long maxAgeMillis)
  {
    // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
    // expansion.
    Intent playlistIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.action.LOAD", null, this, Radio58607_PlaylistManager.class);
    

    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Radio58607_playlist.json");
    

    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    

    startService(playlistIntent);
  }
  
  private void 
  savePlaylist()
  {
    Intent playlistIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.action.SAVE", null, this, Radio58607_PlaylistManager.class);
    

    playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Radio58607_playlist.json");
    


    // The manager reads the playlist through its static current playlist, so that is set before
    // the SAVE request.
    Radio58607_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    
    startService(playlistIntent);
  }
  
  private void
  updatePlayButtons(boolean isPlaying)
  {
    // The pause button replaces play only while the service is playing our playlist; exactly one
    // of the two is visible once both are found.
    boolean usePauseButton = (isPlaying) && (isPlayingPlaylist());
    
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    
    if (playButton != null) { if (usePauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    
    if (pauseButton != null) {
      if (usePauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void showToast(String toastText) {
    // Empty or null text shows nothing; otherwise the shared toast gets the new text.
    if ((toastText != null) && (toastText.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }
  
  private void setTimeText(String text) {
    // The time view is looked up lazily, and calls are ignored while the layout lacks it.
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    
    if (currentTimeView != null) { currentTimeView.setText(text);
    }
  }
  
  private void setTrackTitle(String title)
  {
    // statusText is set even when no title view exists, so the text is saved and restored.
    statusText = title;
    
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    
    if (trackTitleView != null) { trackTitleView.setText(title);
    }
  }
  
  private boolean cachedFileExists(String fileName)
  {
    // True only with a bound cache service and a non-empty name whose resolved path exists on
    // disk.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists());
  }
  
  private void applyLoadedPlaylist(Playlist playlist)
  {
    // Merges a newly loaded playlist with the service's state before handing it over. When the
    // service already has a playlist that does not match currentPlaylist but is the same playlist
    // as the new one, the new one takes the service's track index and playback state; a service
    // playlist that is the same as neither leaves the service untouched.
    if ((audioService == null) || (playlist == null)) {
      return;
    }
    
    Playlist serviceCurrentPlaylist = audioService.getPlaylist();
    
    if (serviceCurrentPlaylist != null) {
      Playlist.sync();
      if (!serviceCurrentPlaylist.matches(currentPlaylist))
      {
        if (!serviceCurrentPlaylist.isSamePlaylist(playlist)) {
          return;
        }
        
        // The service's index is kept if it points at the item being played; otherwise that item
        // is searched for in the new playlist by equality, then by URI, and -1 means not found.
        int trackIndex = serviceCurrentPlaylist.getCurrentIndex();
        
        if ((trackIndex == -1) || 
          (!AudioItem.areSame(serviceCurrentPlaylist.getItem(trackIndex), audioService.getCurrentItem())))
        {

          AudioItem currentTrack = audioService.getCurrentItem();
          
          if (currentTrack != null) {
            trackIndex = playlist.indexOf(currentTrack);
            
            if (trackIndex == -1) {
              trackIndex = playlist.indexOfUri(currentTrack.uri);
            }
          }
          else {
            trackIndex = -1;
          }
        }
        
        if (playlist.isValidIndex(trackIndex))
          playlist.setCurrentIndex(trackIndex);
      }
      playlist.playbackState = audioService.getState();
    }
    audioService.setPlaylist(playlist);
    audioService.retryCount = 3;
  }
  
  // Fixed feature switches of this radio screen.
  private static boolean hasSeekBar() {
    return false;
  }
  
  private static boolean hasTimeDisplay() {
    return true;
  }
  
  private static boolean hasNowPlayingText() {
    return true;
  }
  
  private static boolean usesCacheService() {
    return false;
  }
  
  protected final String getActivityType() {
    return "Radio";
  }
  
  protected void onUserLeaveHint()
  {}
  
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  private int rotation = -1;
  
  public class AudioServiceReceiver extends BroadcastReceiver { public AudioServiceReceiver() { super(); }
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      // Broadcasts are ignored unless the service is bound and playing our playlist.
      if (!isPlayingPlaylist()) {
        return;
      }
      
      String nowPlayingText;
      
      if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
        
        intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
        
        // The STATE extra must name a PlaybackState constant; valueOf throws for any other string.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        
        switch (playbackState)
        {
        // Preparing: the title is updated, the pause button shown, the blink stopped and the time
        // reset to 0:00.
        case Preparing: 
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayButtons(true);
          

          if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            
            currentTimeView.setVisibility(View.VISIBLE);
          }
          

          if (seekBar != null) seekBar.setProgress(0);
          setTimeText("0:00");
          
          break;
          
        case Playing: 
          hasSeekBar();
          hasTimeDisplay();
          updateNowPlaying();
          updatePlayButtons(true);
          

          if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            
            currentTimeView.setVisibility(View.VISIBLE);
          }
          
          break;
          
        // Paused: the play button returns and the time display starts blinking.
        case Paused: 
          updatePlayButtons(false);
          


          if (blinkTimer != null) blinkTimer.start();
          break;
          
        case Stopped: 
          if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (seekBar != null) { seekBar.setProgress(0);
          }
          setTimeText("0:00");
          
          updatePlayButtons(false);
          

          if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            
            currentTimeView.setVisibility(View.VISIBLE);
          }
          
          // Stopped: the title is blanked unless it already shows the no_track text.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");

          }
          break;
        default:
          break;
        }
        // The list is redrawn after every state change so rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter != null) adapter.notifyDataSetChanged();
        
      } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
      {
        // Shows the position from SEEK_POSITION, on the seek bar when there is one and always as
        // time text.
        if (seekBar != null) {
          int seekToPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(seekToPosition);
          setTimeText(TimeFormatter.format(seekToPosition));
        } else {
          hasTimeDisplay();
          
          int seekToPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
          
          setTimeText(TimeFormatter.format(seekToPosition));
        }
      } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        hasNowPlayingText();
        
        nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
        
        // Empty text becomes no_track. While the service is stopped, other text is replaced by an
        // empty title unless no_track is showing.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        
        setTrackTitle(nowPlayingText);
      } else if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action))
      {


        if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
          // Error messages from the service appear in the title area.
          String error = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
          
          if (error != null) setTrackTitle(error);
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver { public SetRingtoneReceiver() { super(); }
    
    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver extends BroadcastReceiver { public PlaylistManagerReceiver() { super(); }
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // samePlaylist is computed before currentPlaylist is replaced: true when the service has
        // no playlist or holds the one being replaced.
        boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
        

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist pm_playlist = Radio58607_PlaylistManager.getCurrentPlaylist();
        
        if (pm_playlist != null) {
          // The manager's playlist becomes ours with repeat off and the current shuffle mode. It
          // is reconciled with the service and shown, then saved back through the manager.
          currentPlaylist = pm_playlist;
          
          currentPlaylist.repeatMode = repeatMode;
          
          currentPlaylist.shuffleMode = shuffleMode;
          
          applyLoadedPlaylist(currentPlaylist);
          
          refreshAdapter();
          
          savePlaylist();
          
          if (samePlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 3;
          }
          
          hasSeekBar();
          hasTimeDisplay();
          
          updateNowPlaying();
          


          // A paused playback of our playlist resumes the blinking time.
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (blinkTimer != null) { blinkTimer.start();
            }
          }
          
          usesCacheService();
        }
        return;
      }
      
      if ("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no stored playlist is available, it is rebuilt by expansion.
        expandPlaylist();
        
        return;
      }
      
      if ("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like LOADED but without saving, since the expansion was requested with
        // SAVE_AFTER_EXPANDING; the refresh spinner stops afterwards.
        boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
        

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist pm_playlist = Radio58607_PlaylistManager.getCurrentPlaylist();
        
        if (pm_playlist != null) {
          currentPlaylist = pm_playlist;
          
          currentPlaylist.repeatMode = repeatMode;
          
          currentPlaylist.shuffleMode = shuffleMode;
          
          applyLoadedPlaylist(currentPlaylist);
          
          refreshAdapter();
          
          if (samePlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 3;
          }
          
          usesCacheService();
        }
        
        stopRefreshAnimation();
        
        return;
      }
      
      if ("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      
      if ("com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING changes the screen, by
        // stopping the spinner.
        String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
        

        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
          case ERROR_SAVING: 
            return;
            
          case ERROR_LOADING: 
            return;
            
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
            
          default:
            break;
          }
          
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
    public void onReceive(Context context, Intent intent)
    {
      usesCacheService();
    }
  }
  
  // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
  final class PlaylistCacheTask extends AsyncTask { Radio58607 radio;
    
    /**
     * radio has to be assigned before execute, because doInBackground reads every playlist and
     * service through it.
     */
    PlaylistCacheTask() {}
    
    protected final Object doInBackground(Object[] params) {
      // Walks the playlist and makes each tracked entry in the cache service agree with the cache
      // setting, the files on disk and the player's current track. It returns whether anything
      // changed, and stops early when cancelled.
      Playlist playlist = radio.currentPlaylist;
      boolean playlistChanged = false;
      
      if ((playlist != null) && (radio.audioCacheService != null)) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        

        if (radio.audioService != null) {
          boolean samePlaylist = radio.currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());
          
          // When the service plays a different playlist, AudioItem.empty() is used as the current
          // item, and the current-item branch below also requires samePlaylist.
          AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int count = radio.currentPlaylist.size();
          playlistChanged = false;
          
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem audioItem = radio.currentPlaylist.getItem(i);
            
            if (audioItem != null)
            {
              String fromUri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              
              if (radio.audioCacheService.isTracked(fromUri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                
                // A cached flag is cleared when caching is off or its file is gone; a DOWNLOADED
                // entry is marked cached if its file exists with caching on, and reset to NONE
                // otherwise.
                if (cacheItem.cached) {
                  if (!((cacheEnabled) && (radio.cachedFileExists(cacheItem.fileName)))) {
                    radio.audioCacheService.setFlag(fromUri, false);
                    

                    playlistChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((cacheEnabled) && (radio.cachedFileExists(cacheItem.fileName))) {
                    radio.audioCacheService.setFlag(fromUri, true);
                  } else {
                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  
                  playlistChanged = true;
                }
                

                CacheItem.CacheState cacheState = cacheItem.state;
                
                // With auto-download on, QUEUED downloadable non-live items are downloaded;
                // PLAYING or STREAMING marks on anything that is not the service's current item
                // become STOPPED.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {

                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                  {
                    radio.audioCacheService.download(audioItem.uri);

                  }
                  
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (
                  (!samePlaylist) || (!isCurrentItem))) {
                  radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                  

                  playlistChanged = true;
                }
              }
              
              // The current item is marked STREAMING or PLAYING while playing and PAUSED while
              // paused; in any other state the loop moves on without marking a change.
              if ((samePlaylist) && (isCurrentItem)) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!radio.audioService.isPaused()) {
                    continue;
                  }
                  radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                }
                
                playlistChanged = true;
              }
            }
          }
        } else {
          // Without a bound player only the cached flags are reconciled; entries that already
          // agree are skipped via continue.
          int count = radio.currentPlaylist.size();
          playlistChanged = false;
          
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem audioItem = radio.currentPlaylist.getItem(i);
            
            if (audioItem != null)
            {
              String fromUri = audioItem.uri;
              
              if (radio.audioCacheService.isTracked(fromUri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                
                if (cacheItem.cached) {
                  if ((cacheEnabled) && (radio.cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  radio.audioCacheService.setFlag(fromUri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (radio.cachedFileExists(cacheItem.fileName))) {
                    radio.audioCacheService.setFlag(fromUri, true);
                  } else {
                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                
                playlistChanged = true;
              }
            }
          }
        }
      } else if (radio.currentPlaylist != null) {
        AudioCacheService cacheService = radio.audioCacheService;
      }
      return new Boolean(playlistChanged);
    }
    
    /**
     * Runs on the UI thread and redraws the list only if the task was not cancelled and something
     * changed.
     */
    protected final void onPostExecute(Object result) { Boolean playlistChanged = (Boolean)result;
      
      if ((!isCancelled()) && 
        (playlistChanged) && (radio.recyclerView != null)) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged();
        }
      }
    }
    

    protected final void onCancelled() {}
  }
  
}
