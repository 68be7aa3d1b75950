/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play/pause buttons, seek bar, times, title and shuffle/repeat icons in step with it.
 * An expandable playlist is loaded from, expanded into and saved to a JSON file by
 * Audio39262_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; a non-expandable one is built at once from string-array resources.
 * AudioServiceReceiver follows the service's state, position, title and error broadcasts, but only
 * while the service holds this screen's playlist. Binding and receiver registration happen in
 * onStart and are undone in onStop, so audioService can be null and callers check it before use.
 * Shuffle and repeat modes live in shared preferences and are reapplied to each newly loaded
 * playlist, and the item context menu runs track info, sharing, downloads and sound setting
 * through permission checks and dialogs.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter for both roles.
 */
public class Audio39262 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   /**
    * Registered in onStart and removed in onStop for the two result actions of SetRingtoneService,
    * which setAsSound starts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Receives the playlist manager's answers to the requests made by loadPlaylist, expandPlaylist
    * and savePlaylist; the playlist itself is read from the manager's static current playlist, not
    * from the intent.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the field is overwritten: the service's playlist is replaced only if
            // the service has none or still holds this screen's old playlist, so a different
            // playlist the service is playing is left alone.
            boolean replacePlaylist = audioService != null &&
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));
            // Read from preferences before playlist is replaced, because both getters fall back to
            // the playlist field; the loaded list's own modes are then overwritten so the stored
            // choice wins over what the file held.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Null here means the manager holds no playlist, and then nothing on screen or in the
            // service changes.
            Playlist pl = Audio39262_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Must run after playlist is replaced: syncServicePlaylist compares the service's
               // list against the playlist field and, when they are the same playlist, copies the
               // service's current track and playback state into the new one, then hands the new
               // list to the service.
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // Saving right after a load writes the merged modes and current track back to the
               // JSON file; savePlaylist also makes this list the manager's current playlist.
               savePlaylist();
               if (replacePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               updatePlaybackUi();

               // A paused session of this playlist restarts the flashing time display after the
               // reload; onServiceConnected runs the same check.
               if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (titleBlinker != null) titleBlinker.start();
               }
            }
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // need to expand
            expandPlaylist();
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same merge as the loaded case, except that the list is not saved here, because
            // expandPlaylist already asks the manager to save after expanding, and the spinner
            // started by expandPlaylist is stopped whether or not a playlist arrived.
            boolean replacePlaylist = audioService != null &&
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Audio39262_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (replacePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            stopRefreshAnimation();
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra carries a PlaylistStatus name; load and save failures return
            // without touching the screen, while an expand failure stops the spinner that
            // expandPlaylist started.
            String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus pls = PlaylistStatus.valueOf(status);
               switch (pls) {
                  case ERROR_SAVING:
                     return;
                  case ERROR_LOADING:
                     return;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               } // switch
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Follows broadcasts from AudioService; registered in onStart and removed in onStop, so it
    * updates the screen only while the activity is started.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts about another playlist the service is playing are dropped, so these controls
         // reflect only this screen's list; with no bound service nothing is handled.
         if (! isCurrentPlaylistPlaying()) return;

         if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
            intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            // The STATE extra must be the name of a PlaybackState constant; valueOf throws
            // otherwise.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // A new track is loading: the title comes from the service, the pause button is
               // shown in advance, blinking stops and the position shows 0:00 until
               // POSITION_CHANGED broadcasts arrive.
               case Preparing:
                  if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                  setPlayPauseVisible(true);
                  stopTitleBlink();
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  // seekBar is nulled by onStop and otherwise set only by updatePlaybackUi, so it
                  // may need looking up here.
                  if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar!= null) seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  setPlayPauseVisible(false);
                  stopTitleBlink();
                  // The title is blanked after a stop, but left alone when it already reads the
                  // no-track text, so that placeholder is not erased.
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updatePlaybackUi();
                  setPlayPauseVisible(true);
                  stopTitleBlink();
                  break;
               // Paused shows the play button and starts the blinker, which toggles the time
               // display's visibility on each tick; Playing or Preparing stops it and makes the
               // time visible again.
               case Paused:
                  setPlayPauseVisible(false);
                  if (titleBlinker != null) titleBlinker.start();
                  break;
               default:
                  break;
            }

            // The rows are redrawn after every state change so each row's playback marks follow
            // the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // SEEK_POSITION is in the same units as getPosition and getDuration, which
               // updatePlaybackUi uses for the seek bar's progress and maximum, so it can be
               // applied directly.
               int pos = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormatter.format(pos));
            }
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the no-track placeholder; otherwise, if the service is
            // stopped and the title does not already show the placeholder, the title is blanked,
            // matching the Stopped handling above.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            }
            else {
               // clear the text if the player is stopped
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }
            setTrackTitle(text);
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
            // A service error replaces the track title with its message; a missing message keeps
            // the current title.
            String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   // task that runs in the background and synchronizes cached items with their list text
   final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
      /**
       * Must be assigned before execute(); doInBackground reads the activity's playlist and both
       * services through it on a background thread.
       */
      Audio39262 activity;

      /**
       * Walks every track and brings its cache record in line with the disk and with the player,
       * returning true when any record changed so onPostExecute redraws the list. Tracks the cache
       * service does not track skip the disk checks, but the track now playing from this playlist
       * still gets its PLAYING, STREAMING or PAUSED state.
       */
      @Override
      protected final Boolean doInBackground(Void[] params) {
         Playlist pl = activity.playlist;
         boolean changes = false;
         // With no playlist or no cache service nothing is reconciled and the result stays false.
         if (pl != null && activity.cacheService != null) {
            // A disabled cache makes every cached or downloaded record count as unavailable below,
            // so cached flags are cleared and DOWNLOADED records fall back to NONE.
            boolean shouldCache = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               // inPlaylist is true only when the service holds this same playlist; otherwise
               // AudioItem.empty() is compared as the playing item, so no track counts as current.
               boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem nowPlaying = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               changes = false;
               for (int i = 0; i < size; ++i) {
                  // onStop cancels this task with cancel(true); checking at the top of each pass
                  // ends the walk early, and the changes already made stay in the cache service.
                  if (isCancelled()) break;

                  AudioItem track = activity.playlist.getItem(i);
                  if (track == null) continue;

                  String uri = track.uri;
                  boolean current = track.isSameAs(nowPlaying);
                  if (activity.cacheService.isTracked(uri)) {
                     CacheItem ci = activity.cacheService.getCacheItem(uri);
                     // A record marked cached loses its flag when caching is off or its file is no
                     // longer on disk.
                     if (ci.cached) {
                        boolean ok = shouldCache && activity.isCachedFileAvailable(ci.fileName);
                        if (!ok) {
                           activity.cacheService.setFlag(uri, false);
                           changes = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean ok = shouldCache && activity.isCachedFileAvailable(ci.fileName);

                        if (ok) {
                           activity.cacheService.setFlag(uri, true);
                        }
                        else {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changes = true;
                     }

                     CacheItem.CacheState state = ci.state;

                     // With auto download on, queued tracks start downloading, but only when the
                     // item reports itself downloadable and is not a live stream.
                     if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                        if (track.isDownloadable() && ! track.type.isLiveStream()) {
                           activity.cacheService.download(track.uri);
                        }
                     }
                     else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                        if (! inPlaylist || ! current) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changes = true;
                        }
                     }
                  }

                  // The current track's state is set from the player on every pass, even when the
                  // cache service had not tracked it; a current track that is neither playing nor
                  // paused keeps its state.
                  if (inPlaylist && current) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        }
                        else {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        changes = true;
                     }
                     else if (activity.audioService.isPaused()) {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        changes = true;
                     }
                  }
               } // for
            } // if audioService
            else {
               // Without a bound audio service no track can be current, so only the disk checks
               // run.
               int size = activity.playlist.size();
               changes = false;
               for (int i = 0; i < size; ++i) {
                  if (isCancelled()) break;

                  AudioItem track = activity.playlist.getItem(i);
                  if (track == null) continue;
                  String uri = track.uri;
                  if (activity.cacheService.isTracked(uri)) {
                     CacheItem ci = activity.cacheService.getCacheItem(uri);
                     if (ci.cached) {
                        boolean ok = shouldCache && activity.isCachedFileAvailable(ci.fileName);
                        if (!ok) {
                           activity.cacheService.setFlag(uri, false);
                           changes = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean ok = shouldCache && activity.isCachedFileAvailable(ci.fileName);

                        if (ok) {
                           activity.cacheService.setFlag(uri, true);
                        }
                        else {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }

                        changes = true;
                     }
                  }
               } // for
            } // else
         } // if
         else if (activity.playlist != null) {
            AudioCacheService acs = activity.cacheService;
         }
         return Boolean.valueOf(changes);
      }

      @Override
      protected final void onPostExecute(Boolean changes) {
         // A cancelled task or one that changed nothing leaves the list alone; the redraw happens
         // on the UI thread where onPostExecute runs.
         if (! isCancelled() && changes && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }

   @Override
   protected final boolean isHelperEnabled() {
      // Asks the static helper, with the key none, whether its feature applies to this activity;
      // one helper instance is shared by every instance of this class.
      return dialogHelper.isEnabled(this, "none");
   }

   private static boolean initialized = true;
   private static AndromoActivity.ActivityHelper dialogHelper = new AndromoActivity.ActivityHelper();
   /**
    * serviceBound turns true only in onServiceConnected; bindingPending covers the gap between
    * bindService and that callback, so onStart does not bind a second time.
    */
   private boolean serviceBound;
   private boolean bindingPending;
   private boolean playlistExpandable;    // true if the playlist is loaded from a saved JSON file

   /**
    * Reread from PodcastPreferences on each onStart.
    */
   private PlayerType playbackMode = PlayerType.STREAM;

   protected RecyclerView recyclerView;
   /**
    * The list shown on screen; onServiceConnected may replace it with the service's own instance
    * when both are the same playlist, after which changes through either side are seen by both.
    */
   private Playlist playlist;
   protected LinearLayoutManager layoutManager;
   private SeekBar seekBar;
   private boolean startFromFirstTrack; // if true, the first track is started once the playlist is ready
   /**
    * Created on first use by showToast and reused, so a new message replaces the one on screen
    * instead of queuing behind it.
    */
   private Toast statusToast = null;

   /**
    * The title text last passed to setTrackTitle, kept so it can be saved for recreation and
    * tested against the no-track text without reading the view.
    */
   private String statusText;

   // holds colors
   private int toolbarColor = 0xdfffffff;
   /**
    * Set only when the theme callback passes a color other than 0xffffffff.
    */
   private int controlsBackgroundColor;
   private int iconColor = 0xdfffffff;

   private boolean ringtoneAllowed = false; // if true, allows setting this item as a ringtone
   private boolean notificationAllowed = false; // if true, allows setting this item as a notification sound
   private boolean alarmAllowed = false; // if true, allows setting this item as an alarm sound
   private boolean shareAllowed = true; // if true, allows sharing this item

   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingConfig;

   private AudioService audioService;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * Texts for the track info dialog, filled by fillTrackInfo, shown by onPrepareDialog and saved
    * in onSaveInstanceState so an open dialog survives recreation; an empty or null value hides
    * that section.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched while progress dialog 3 is up; saved as a parcelable,
    * and a restored one makes onCreate load the playlist with a max age of 0.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it;
    * showTrackInfo clears it when a result arrives.
    */
   TrackInfoTask trackInfoTask;
   private LocalBroadcastManager broadcastManager;
   private boolean shareMenuVisible = true; // if true, shows share menu icon
   private MenuItem refreshMenuItem;
   private boolean needRefresh; // if true, refresh menu item is displayed
   private boolean startProgressWhenReady; // if true, progress refresh spinner will start at first opportunity
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Flipped on every blinker tick; the next tick shows the time view when true and hides it when
    * false.
    */
   private boolean titleBlinkOn = false;
   private BlinkTimer titleBlinker;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private ImageButton playButton;
   private ImageButton pauseButton;

   private CacheSyncTask cacheTask; // updates cache refs if music item cached

   /**
    * Bound to the looper of the thread that constructs the activity, and used to run track info
    * results and their dialogs on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * Passed to ListNames.getName to build the fallback share text.
    */
   int selectedIndex = -1;
   private View trackInfoView;
   /**
    * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied in
    * onPrepareDialog; reset to 0 for each newly fetched result.
    */
   int trackInfoScrollY;
   private int autoPlayTrack = -1; // auto play a track on activity startup
   boolean showingTrackInfo;
   /**
    * Compared by isNewInvalidUrl against a live stream's URL: a stream whose URL equals this value
    * skips the network lookup. Declared volatile, so a write from another thread is seen by the UI
    * thread.
    */
   volatile String lastInvalidHtml;
   private int lastRotation = -1;

   /**
    * The blinker is created once per instance; its runnable does nothing until currentTimeView has
    * been looked up, and each tick then flips the time view between visible and invisible so a
    * paused track's time flashes.
    */
   public Audio39262() {
      // set up titleblinker
      titleBlinker = new BlinkTimer(new Runnable() {
         @Override
         public void run() {
            if (currentTimeView != null) {
               if (titleBlinkOn) {
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               else {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }
               titleBlinkOn = !titleBlinkOn;
            }
         }
      } );
   }

   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio39262_activity_title);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   // colors the user interface
   private void applyColors(int color) {
      // 0xffffffff means no color was given: the toolbar theme's primary color is used, and if the
      // theme attribute is missing toolbarColor keeps its previous value. Any other value is used
      // as is.
      if (color == 0xffffffff) {
         int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (theme != 0) toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
      }
      else {
         toolbarColor = color;
      }
      // iconColor starts equal to toolbarColor and becomes the theme's secondary color for it when
      // the theme exists; it tints the shuffle and repeat indicators, while toolbarColor tints the
      // other controls and texts.
      iconColor = toolbarColor;
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
      }

      ImageView v = ((ImageView) findViewById(R.id.play));
      if (v != null) v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      v = ((ImageView) findViewById(R.id.pause));
      if (v != null) v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null) tv.setTextColor(toolbarColor);
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null) tv.setTextColor(toolbarColor);
      ImageView iv = (ImageView)findViewById(R.id.prev);
      if (iv != null) iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.next);
      if (iv != null) iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null) tv.setTextColor(toolbarColor);

   }

   // themeing callback
   @Override
   protected final void applyColors(int toolbarColor, int fgIconColor) {
      // White leaves the controls bar background unchanged; the foreground color is applied either
      // way, with white again meaning use the theme.
      if (toolbarColor != 0xffffffff) {
         this.controlsBackgroundColor = toolbarColor;
         LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
         if (ll != null) ll.setBackgroundColor(controlsBackgroundColor);
      }
      applyColors(fgIconColor);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Local broadcasts from the services and the playlist manager arrive through this manager;
      // the receivers are added in onStart.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio39262_activity_title);

      // Inflates the controls layout in place of the stub; setInflatedId(NO_ID) lets the inflated
      // root keep the id from its own layout.
      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are cached in fields because setPlayPauseVisible swaps their visibility
      // often; all six control buttons route taps to onClick.
      if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) playButton.setOnClickListener(this);
      if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setOnClickListener(this);
      ImageButton btn = (ImageButton) findViewById(R.id.prev);
      if (btn != null) btn.setOnClickListener(this);
      btn = (ImageButton) findViewById(R.id.next);
      if (btn != null) btn.setOnClickListener(this);
      btn = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (btn != null) btn.setOnClickListener(this);
      btn = (ImageButton) findViewById(R.id.indicator_repeat);
      if (btn != null) btn.setOnClickListener(this);
      // Several later methods use recyclerView without a null check, so the layout is expected to
      // contain it; fixed size tells it that adapter changes do not change its own size.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean trackInfoRestored = false;
      // Restores the dialog and title state written by onSaveInstanceState; expandability and the
      // refresh flags come back from the bundle, so a recreation does not recompute them below.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
         lastInvalidHtml = savedInstanceState.getString(KEY_LAST_INVALID_HTML);
         pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
         if (pendingTrackInfoItem != null) trackInfoRestored = true;
         trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null) {
            // Puts back the title shown before recreation, for example a paused track's title.
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_READY);

         needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
      }

      Intent intent = getIntent();
      // Auto play is read only on a fresh launch; a recreation keeps -1, so rotating the screen
      // does not restart the requested track.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      startFromFirstTrack = false;

      // If the manager is already loading or expanding, its result will arrive as a broadcast, so
      // no new request is made; on a fresh start expandability is worked out here, while a
      // recreation took it from the bundle.
      if (Audio39262_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39262_track_types, R.array.Audio39262_track_files);
            needRefresh = playlistExpandable;
         }
         // The spinner is shown only for an expansion in progress, not for a plain load.
         if (Audio39262_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      else {
         // load the saved playlist if the playlist is expandable, else build it from the resources
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio39262_track_types, R.array.Audio39262_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // The max age given to the manager is one day, 86,400,000 ms = 24 × 60 × 60 × 1000,
            // and 0 when the track info dialog was open or its lookup was pending at recreation.
            long expiry = (showingTrackInfo || trackInfoRestored) ? 0 : 86400000L;
            loadPlaylist(expiry);
         }
         else {
            // A non-expandable playlist is built at once from four parallel string arrays of
            // files, titles, descriptions and types, so index i of each describes one track; modes
            // come from preferences and the owner is this class's name.
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
            expander.path = "Audio39262/playlist_341749_214224_39262";
            Playlist.PlaylistBuilder expansion =
               expander.addTracks(this, R.array.Audio39262_track_files,
                  R.array.Audio39262_track_titles, R.array.Audio39262_track_descriptions,
                  R.array.Audio39262_track_types);
            expansion.loadMode = Playlist.LoadMode.AUTOMATIC;
            expansion.shuffleMode = getShuffleMode();
            expansion.repeatMode = getRepeatMode();
            expansion.ownerClassName = getClass().getName();
            playlist = expansion.build();
            // update view
            refreshPlaylistView();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // do ad stuff
      LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentLayout);

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) lastRotation = display.getRotation();

      // White asks applyColors to take the toolbar colors from the theme.
      applyColors(0xffffffff);
   }

   private static String getEventName() {
      // Gives the lower-case event name audio_event.
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected void onStart() {
      super.onStart();

      playbackMode = PodcastPreferences.getPlayerType(this);

      // Both flags must be clear to bind; bindingPending stays set until onStop unbinds, so a
      // second onStart before the connection arrives does not bind twice. BIND_AUTO_CREATE creates
      // the service if it is not running.
      if (!serviceBound && !bindingPending) {
         bindingPending = true;
         Intent audioIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
         audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
         bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver field is null after onStop, so every start registers fresh receivers; a
      // non-null field means that receiver is still registered.
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }
      // Refreshes the controls from whatever service reference is held; onServiceConnected
      // refreshes them again once the binding completes.
      updatePlaybackUi();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only an expandable playlist is refetched on return from stopped: an EXPANDED manager
      // status triggers a new expansion, SAVED a load with a one-day max age, and any other status
      // leaves the list as is.
      if (playlistExpandable) {
         AdManager.refresh();

         // expand or reload the playlist depending on the playlist manager's status
         PlaylistStatus status = Audio39262_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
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
   protected void onPause() {
      super.onPause();

      // The first fully visible row and the current track are written before the activity can be
      // stopped or killed; refreshPlaylistView scrolls back to that row.
      saveListState();

      retainingConfig = false;
   }

   @Override
   public final void refreshAds() {
      super.refreshAds();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The expandable playlist is saved on stop unless the manager reports a save or an expansion
      // in progress.
      if (playlistExpandable) {
         // save the current playlist
         if (! Audio39262_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // The cache task reaches the activity through its field, so it is cancelled with
      // interruption and dropped here.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding resets both flags so the next onStart binds again; audioService itself is kept
      // until onDestroy.
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindingPending = false;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping the title view makes setTrackTitle look it up again and makes updatePlaybackUi
      // refresh the title on its next call; seekBar is looked up again by updatePlaybackUi and the
      // Stopped handler, and progressUpdater stops rescheduling once it finds seekBar null.
      trackTitleView = null;
      seekBar = null;

      // stop animation if running
      stopRefreshAnimation();
   }

   @Override
   protected void onDestroy() {
      // A running info lookup is cancelled so its result cannot post a dialog for this destroyed
      // activity, and the blinker is stopped so its ticks end with the activity.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      titleBlinker.stop();

      super.onDestroy();
   }

   // called when config changes and we are retaining data of our own
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining state; onPause clears the flag.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
    */
   static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   static final String KEY_LAST_INVALID_HTML = "LastBad7Html";
   static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
   static final String KEY_STATUS_TEXT = "StatusText";
   static final String KEY_START_PROGRESS_READY = "StartProgressWhenActionReady";
   static final String KEY_NEED_REFRESH = "NeedRefreshAction";
   static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The pending item is written only when present, so a restored bundle without it gives null.
      if (pendingTrackInfoItem != null) {
         outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
      }
      outState.putString(KEY_LAST_INVALID_HTML, lastInvalidHtml);
      outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
      // The dialog's scroll offset is written only while the info dialog is showing; otherwise the
      // key is absent and onCreate's default of 0 applies.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
         }
      }

      outState.putString(Audio39262.KEY_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(Audio39262.KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(Audio39262.KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(Audio39262.KEY_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(Audio39262.KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(Audio39262.KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(Audio39262.KEY_START_PROGRESS_READY, startProgressWhenReady);
      outState.putBoolean(Audio39262.KEY_NEED_REFRESH, needRefresh);
      outState.putBoolean(Audio39262.KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

      // save status text in case user rotated screen while media is paused
      outState.putString(Audio39262.KEY_STATUS_TEXT, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * One JSON file name shared by the load, save and expand requests and by the load intent built
    * for download-and-play.
    */
   final static String DEFAULT_PLAYLIST_FILENAME = "Audio39262_playlist.json";

   // asks the playlist manager to expand the playlist from its resources and save it
   private void expandPlaylist() {
      // Uses the application context for the service intent rather than this activity.
      Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39262_PlaylistManager.class);

      // A playlist with no tracks added, carrying the path, modes and owner, becomes the manager's
      // current playlist; the extras tell the manager which four resource arrays hold the tracks
      // and to save once it has expanded them.
      Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
      expander.path = "Audio39262/playlist_341749_214224_39262";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Playlist newPlaylist = expander.build();
      Audio39262_PlaylistManager.setCurrentPlaylist(newPlaylist);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39262_track_files);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39262_track_titles);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39262_track_descriptions);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39262_track_types);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
      // onStop stops it.
      startRefreshAnimation();
   }

   private void refreshPlaylistView() {
      // Nothing is shown before onCreate has set recyclerView.
      if (recyclerView == null)return;

      // The adapter is created once with this activity as its context-menu and click listener;
      // later calls swap the new playlist into the same adapter.
      if (recyclerView.getAdapter() == null) {

         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio39262));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }
      // restore the previous scroll position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int pos = prefs.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(pos);
      }

      // Auto play needs both a playlist and a bound service; before binding, onServiceConnected
      // does this work. A requested track is cleared even when it was not played. Example:
      // AutoPlayTrack 3 with the service paused on this same playlist plays nothing, so the paused
      // track is kept, but autoPlayTrack still becomes -1.
      if (playlist != null && audioService != null) {
         // if we are supposed to autoplay a track, do that first and only once
         if (autoPlayTrack >= 0) {

            boolean plSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only if the service is stopped, or paused on a different playlist; a
            // track already playing is not interrupted.
            if (audioService.isStopped() || (audioService.isPaused() && ! plSame)) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else if (startFromFirstTrack) {
            // if the player isn't already playing, start from beginning
            boolean plSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! plSame)) {
               playTrack(0);
            }
         }
         else {
            // With nothing to auto play, the startFromFirstTrack reset below is skipped.
            return;
         }

         startFromFirstTrack = false;
      }
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes are ignored.
      if (index < 0) return;
      playTrack(index);

      getEventName();
      getString(R.string.Audio39262_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio39262");

   }

   private void playTrack(int index) {
      // The index is set on the playlist before the service gets it, so the service starts at this
      // track.
      if (playlist != null) playlist.setCurrentIndex(index);

      AudioItem play = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item is taken from the adapter, not the playlist; if the adapter gives nothing the
      // call stops after moving the index.
      if (adapter != null) play = (AudioItem) adapter.getItem(index);
      if (play == null) return;

      if (audioService != null) {
         // Hands over this playlist, clears the retry counter and turns off auto resume, then
         // starts the service with its play action and the TRACK_INDEX extra; a started service
         // keeps running after unbinding.
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);

         startService(intent);
         // Nulling the title view makes updatePlaybackUi reload the title for the new track.
         trackTitleView = null;

         // bind if not already bound
         if (!serviceBound) {
            // Binding with the play intent lets onServiceConnected refresh the controls once it
            // connects.
            bindingPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updatePlaybackUi();
         }
      }
   }

   private SharedPreferences getPrefs() {
      // Shuffle and repeat modes live in this named preferences file, separate from the
      // activity-private file getPreferences uses for the list position.
      return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // The mode goes to the service, the playlist, the icon and preferences, in that order;
      // commit writes synchronously, so the next getRepeatMode sees it.
      if (audioService != null) audioService.setRepeatMode(repeatMode);
      if (playlist != null) playlist.repeatMode = repeatMode;
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      // Choosing SHUFFLE reshuffles this playlist each time it is chosen; choosing SEQUENTIAL only
      // changes the mode field.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      // When the service holds the same object as playlist, that object was just shuffled above,
      // and hasSameOrder decides whether it is shuffled again.
      if (serviceList != null) {
         serviceList.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // shuffle if lists don't match exactly
            if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
               serviceList.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // The stored name defaults to OFF; valueOf throws IllegalArgumentException for a stored
         // name that is not a RepeatMode. The playlist and service fallbacks run only when no
         // preferences object is returned.
         mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // Defaults to SEQUENTIAL; valueOf throws for a stored name that is not a ShuffleMode, and
         // the fallbacks run only without a preferences object.
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

   // helper method - saves the state of the list
   private void saveListState() {
      if (layoutManager != null) {
         // NO_POSITION, for example with an empty list or no completely visible row, is stored as
         // 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) index = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  // The playlist's playback state and current index are stored too, only when a
                  // playlist exists.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Keys in the getPrefs file holding the shuffle and repeat enum names.
    */
   static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
   static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // With sharing on, the share item is forced into the action bar with its icon; otherwise it
      // is removed.
      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
            shareItem.setShowAsAction(2);
            if (shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         // hide the share item
         menu.removeItem(R.id.share);
      }

      // refreshMenuItem is kept only when the playlist can be refreshed; a spinner requested
      // before the menu existed, through startProgressWhenReady, starts now that the item is
      // known.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         // hide the refresh menu if we shouldn't be able to refresh
         menu.removeItem(R.id.refresh);
      }
      // Hands the inflated menu to the base activity's createOptionsMenu for its result.
      return super.createOptionsMenu(inflater, menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the radio entries matching the stored modes each time the menu opens, so changes
      // made with the indicator buttons show here too.
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
         if (shuffleSubMenu != null) {
            MenuItem selectedMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (selectedMenuItem != null) selectedMenuItem.setChecked(true);
         }
      }
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
         if (repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int selectedId = R.id.repeat_mode_off;
            // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
            switch (repeatMode) {
               case ONE_TRACK:
                  selectedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  selectedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem selectedRepeat = repeatSubMenu.findItem(selectedId);
            if (selectedRepeat != null) selectedRepeat.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.refresh:
            // The list position is saved before expansion replaces the playlist, so
            // refreshPlaylistView can scroll back to it.
            saveListState();
            expandPlaylist();
            Audio39262.getEventName();
            getString(R.string.Audio39262_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio39262");

            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
            break;
         case R.id.share:
            {
               // share the current item
               String nowPlaying = "";
               // With a loaded track, the text is the listening_to form of the service's title,
               // plus the item URI for remote items, and the title is skipped when it is the
               // no-track text; without a loaded track, the text comes from the playlist's current
               // item.
               if (audioService != null && audioService.hasTrack()) {
                  String title = audioService.getNowPlayingText();
                  if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                     nowPlaying = getString(R.string.listening_to, title);
                  }
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null && current.isRemote()) {
                     if (nowPlaying.length() > 0) nowPlaying += " ";
                     nowPlaying += current.uri;
                  }
               }
               else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  nowPlaying = getNowPlayingText(playlist.getCurrentItem());
               }
               String text = nowPlaying;
               // Empty text falls back to listening_to with the name ListNames gives for
               // selectedIndex.
               if (text.length() == 0) {
                  String appname = ListNames.getName(this, selectedIndex);
                  text = getString(R.string.listening_to, appname);
               }

               Intent share = new Intent(android.content.Intent.ACTION_SEND);
               share.setType("text/plain");
               share.putExtra(android.content.Intent.EXTRA_TEXT, text);
               startActivity(share);
               handled = true;
               break;
            }
         case R.id.stop:
            if (audioService != null) {
               // Stopping goes through a service intent with the service's stop action, like the
               // other transport actions.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;
            break;
         case R.id.goto_current_track:
            // This entry shows the no-current-track toast whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // The shuffle entries leave handled false, so the base class also receives these item
         // ids.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat changes need a playlist; without one the item goes on to the base class.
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
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         default:
            break;
      } // switch
      return handled ? true : super.onOptionsItemSelected(item);
   }

   private boolean isCurrentPlaylistPlaying() {
      // True whenever the service holds the same playlist as this screen, whether it is playing,
      // paused or stopped; false with no service reference or no playlist.
      return audioService != null &&
         playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      // The group id chooses the action and the item id carries the track index, which
      // onContextItemSelected reads back. Only a valid index gets entries, and a null track gets a
      // generic title and no track info entry.
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem track = playlist.getItem(index);
         if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also requires a phone, as reported by hasTelephony.
         if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      // The item id is the track index set by onCreateItemContextMenu; -1 goes to the base class.
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      int menuId = item.getGroupId();
      switch (menuId) {
         // Each sound entry first needs the system write-settings permission; with it the storage
         // permission is checked next, and without it the settings screen is offered and
         // onActivityResult resumes the chain.
         case 1: // setRingtone
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  checkStoragePermission(REQUEST_SET_RINGTONE, index);
               }
               else {
                  checkWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
               }
            }
            break;
         case 2: // set notification sound
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  checkStoragePermission(REQUEST_SET_NOTIFICATION, index);
               }
               else {
                  checkWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
               }
            }
            break;
         case 3: // set alarm sound
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  checkStoragePermission(REQUEST_SET_ALARM, index);
               }
               else {
                  checkWriteSettingsPermission(REQUEST_SET_ALARM, index);
               }
            }
            break;
         case 4: // share song by itself
            if (shareAllowed) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem track = playlist.getItem(index);
                  if (track != null) {
                     String nowPlaying = getNowPlayingText(track);
                     String text = nowPlaying;
                     // Same fallback as the share menu action, but built from the selected track
                     // rather than the one playing.
                     if (text.length() == 0) {
                        String appname = ListNames.getName(this, selectedIndex);
                        text = getString(R.string.listening_to, appname);
                     }
                     intent = new Intent(android.content.Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 6: // show track info
            if (playlist != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null) {
                  track.type.isLiveStream();
                  // Showing dialog 3 runs onPrepareDialog, which starts the lookup for
                  // pendingTrackInfoItem.
                  pendingTrackInfoItem = track;
                  showDialog(3);
               }
            }
            break;
         case 11: // download the item and play it
            if (playlist != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                  // reqId and a second IdGenerator value give the two PendingIntents distinct
                  // request codes; with flags 0 a matching existing PendingIntent would otherwise
                  // be reused with its old extras.
                  int reqId = IdGenerator.next();
                  Playlist pl = playlist;
                  String title = track.title;
                  // The play intent names the track index, player type, playlist id, the manager's
                  // action prefix and the title, so the service can start this track when the
                  // download's autoplay intent fires.
                  Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                  intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                  if (pl != null) {
                     intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", pl.id);
                  }

                  intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39262_PlaylistManager.getActionPrefix());
                  if (title != null && ! title.isEmpty()) {
                     intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                  }

                  // A PendingIntent for loading the saved playlist file travels inside the play
                  // intent's PLAYLIST_LOAD_INTENT extra.
                  Intent loadIntent = Audio39262_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);

                  intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent autoplay = PendingIntent.getService(this, reqId, intent, 0);
                  if (autoplay != null) {
                     // A bound cache service starts the download directly with autoplay; otherwise
                     // an AudioCache DOWNLOAD intent carries the URI, the AUTOPLAY flag and the
                     // play PendingIntent to AudioCacheService.
                     if (cacheService != null) {
                        // use the cache service itself
                        cacheService.startDownload(track.uri, false, true, autoplay);
                     }
                     else {
                        // invoke intent service intent
                        Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoplay);
                        startService(downloadIntent);
                     }

                     Audio39262.getEventName();
                     getString(R.string.Audio39262_activity_title);
                     Analytics.trackEvent("Audio", "Play", "Audio39262");
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12: // download item
            {
               if (playlist != null) {
                  AudioItem track = playlist.getItem(index);
                  // Only downloadable, non-live tracks are queued; other tracks are passed over
                  // without a message.
                  if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                     if (cacheService != null) {
                        // use the cache service itself
                        cacheService.download(track.uri);
                     }
                     else {
                        // invoke intent service intent
                        Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
            }
            break;
         case 13:
            // cancel downloading this item
            if (playlist != null && cacheService != null) {
               // Cancelling needs a bound cache service; without one this entry does nothing.
               AudioItem track = playlist.getItem(index);
               if (track != null) {
                  cacheService.cancelDownload(track.uri);
               }
            }
            break;
         case 14: // play occurrence of song
            {
               playTrack(index);
               Audio39262.getEventName();
               getString(R.string.Audio39262_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio39262");

               break;
            }
         case 15: // start streaming item
            {
               playTrack(index);
               Audio39262.getEventName();
               getString(R.string.Audio39262_activity_title);
               Analytics.trackEvent("Audio", "Play", "Audio39262");

               break;
            }
         case 16: // pause item if playing
            if (audioService != null && playlist != null) {
               // Pause and stop act only on the track the service is currently on within this same
               // playlist; for other rows the entry does nothing.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
            }
            break;
         case 17: // stop item if playing
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
            }
            break;
         case 18: // restart item
            {
               // The saved progress is reset to 0 through setProgress2 whether or not the track is
               // current, and a current track is also rewound with seekTo(0); updated makes the
               // list redraw.
               boolean updated = false;
               if (audioService != null && playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.retryCount = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                     }
                     updated = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setProgress2(playlist.getUri(index), 0);
                     updated = true;
                  }
               }
               if (updated) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               break;
            }
         case 19: // delete this song from the cache
            if (playlist != null) {
               AudioItem track = playlist.getItem(index);
               if (track != null) {
                  // Deletion uses the bound cache service when there is one, otherwise an
                  // AudioCache DELETE intent to AudioCacheService.
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(track.uri);
                  }
                  else {
                     // invoke intent service intent
                     Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", track.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      // Every recognised group returns true, even when its permission or playlist checks did
      // nothing.
      return true;
   }

   /**
    * These codes serve both as pendingType values and as permission request codes, so
    * onRequestPermissionsResult can tell which sound type was asked for.
    */
   static final int REQUEST_SET_RINGTONE = 1;
   static final int REQUEST_SET_NOTIFICATION = 2;
   static final int REQUEST_SET_ALARM = 3;

   /**
    * The request and track index waiting on a rationale dialog, the system permission prompt or
    * the write-settings screen; -1 means nothing is pending, and the flow resets both when it
    * finishes or is declined.
    */
   private int pendingType = -1;
   private int pendingItemId = -1;

   /**
    * Stores the request, then acts at once when WRITE_EXTERNAL_STORAGE is granted, shows a
    * rationale dialog whose OK asks for it, or asks directly; the system answer arrives in
    * onRequestPermissionsResult with the request type as its code.
    */
   private void checkStoragePermission(int what, int id) {
      pendingType = what;
      pendingItemId = id;
      int hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (hasPerm != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // show rationale button and handle permission if user taps it
            DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // handle approving permission
                        ActivityCompat.requestPermissions(Audio39262.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // handle not approving permission
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener ca = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingItemId = -1;
               }
            } ;
            showPermissionDialog(getString(R.string.file_save_permission_request), action, ca);
         }
         else {
            // make request, result returned by callback activity
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
         }
      }
      else {
         // user already approved, call the request
         switch (what) {
            // Permission already held: the sound is set now and the pending pair cleared.
            case REQUEST_SET_ALARM:
               setAsSound(id, RingtoneManager.TYPE_ALARM);
               break;
            case REQUEST_SET_RINGTONE:
               setAsSound(id, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_SET_NOTIFICATION:
               setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
               break;
            default:
               break;
         }
         pendingType = -1;
         pendingItemId = -1;
      }
   }

   /**
    * One listener serves both buttons and tells them apart by which; dismissing the dialog without
    * a button reaches cancelListener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener) {

      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
      builder.setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action);
      builder.setOnCancelListener(cancelListener);
      builder.create().show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // An empty result array means the prompt was cancelled; a granted permission sets the sound
      // for pendingItemId, and both pending fields are cleared whatever the outcome, including
      // after unknown codes handed to super.
      switch (requestCode) {
         case REQUEST_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_SET_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_SET_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingType = -1;
      pendingItemId = -1;
   }

   private boolean canWriteSettings() {
      boolean ok = true;
      // Below API level M writing system settings needs no runtime grant, so the check passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         ok = Settings.System.canWrite(this);
      }
      return ok;
   }

   /**
    * Remembers the request and asks, through a dialog, to open the system write-settings screen
    * for this package; the outcome comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
    */
   private void checkWriteSettingsPermission(int what, int id) {
      pendingType = what;
      pendingItemId = id;
      DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // open the system screen for granting the write settings permission
                  {
                     Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     settings.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                     startActivityForResult(settings, REQUEST_WRITE_SETTINGS);
                  }
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  // handle not approving permission
                  pendingType = -1;
                  pendingItemId = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener ca = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingItemId = -1;
         }
      } ;

      showPermissionDialog(getString(R.string.write_settings_permission_request), action, ca);
   }

   // shows the track info dialog on the UI thread
   void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
      // Clears the task and pending item at once, so a later cancel of the progress dialog finds
      // nothing to cancel; the dialog work is posted so it runs on the handler's thread.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      // call this in runnable
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Dialog 3 is removed rather than dismissed, so it is created afresh with a new
               // cancel listener the next time.
               removeDialog(3); // remove progress dialog
               fillTrackInfo(item, result);

               trackInfoScrollY = 0;
               showingTrackInfo = true;

               // showDialog(2) runs onPrepareDialog, which reads the fields fillTrackInfo has just
               // set.
               showDialog(2); // show info dialog
               // The analytics label depends on whether the URL differs from lastInvalidHtml.
               if (isNewInvalidUrl(item.uri)) {
                  Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
               }
               else {
                  Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
               }
            }
         } );
      }
   }

   // sets up the texts for the track info dialog
   private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
      // ShoutcastInfo.empty() is compared by identity as the no-result marker. With a result, the
      // stream's song title goes under the item title after a blank line, and listener and bitrate
      // lines fill the stream section.
      if (result != null && result != ShoutcastInfo.empty()) {
         String linesep = System.getProperty("line.separator");
         if (result.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + linesep + linesep + result.getSongTitle();
         }
         else {
            trackInfoTitle = item.title;
         }
         StringBuilder builder = new StringBuilder();
         builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
         builder.append(linesep);
         // This line takes two numbers, the current listeners and the unique listeners.
         builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
         builder.append(linesep);
         builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
         builder.append(linesep);
         builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
         builder.append(linesep);
         builder.append(getString(R.string.metadata_bitrate, result.bitrate));
         trackInfoShoutcast = builder.toString();
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }

      // Artist, album and year are cleared (a file's tags are filled by Audio39262$17), so the
      // dialog hides those sections.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   private boolean isNewInvalidUrl(String url) {
      // True for any non-null URL that differs from lastInvalidHtml; with lastInvalidHtml null
      // every non-null URL counts, and a null URL never does.
      return url != null && ! url.equals(lastInvalidHtml);
   }

   // true if the cached file exists
   private boolean isCachedFileAvailable(String fileName) {
      // Needs a bound cache service and a non-empty name; the cache service turns the name into a
      // full path before the disk is checked.
      return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      // Dialog 2 is the info dialog and dialog 3 the progress spinner; each is created once per id
      // and reused, with its contents set in onPrepareDialog every time it is shown.
      switch (id) {
         case 2:
            // trackInfoView is replaced whenever dialog 2 is created; onPrepareDialog and
            // onSaveInstanceState look up its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Closing by OK or by cancel clears showingTrackInfo, so onPrepareDialog and
                  // onSaveInstanceState stop treating the dialog as open.
                  showingTrackInfo = false;
               }
            } )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            } ).create();
            break;
         case 3: // get track info
            final ProgressDialog pd = new ProgressDialog(Audio39262.this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // cancel task and hide dialog
                  if (trackInfoTask != null) {
                     // Acts only while a lookup is running: the task is cancelled with
                     // interruption, the pending item dropped and the dialog removed.
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            } );
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Each section is shown with its heading and divider line when its text is non-empty and
      // hidden as a group otherwise; the title falls back to the no-title text.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {

            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  title.setText(trackInfoTitle);
               }
               else {
                  title.setText(getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);
               if (albumLine != null) albumLine.setVisibility(View.GONE);
               if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);
               if (yearLine != null) yearLine.setVisibility(View.GONE);
               if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out;
                  // scrolling before layout would be limited by the old content height.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     } );
                  }
               }
            }
            else {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3) {
         // Starts the lookup that dialog 3 waits for; showTrackInfo later replaces the spinner
         // with the info dialog.
         if (pendingTrackInfoItem != null) {
            final AudioItem item = pendingTrackInfoItem;
            if (item.type.isLiveStream()) {
               // live stream
               if (isNewInvalidUrl(item.uri)) {
                  pendingTrackInfoItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(ShoutcastInfo result) {
                        showTrackInfo(item, result);
                     }
                  } ;
                  // The task is built with Audio39262$16 over this activity and the item, and runs
                  // on the item's URI.
                  StreamInfoTask task = new StreamInfoTask(new Audio39262$16(this, item));
                  trackInfoTask = task;
                  task.execute(new String[] {item.uri});
               }
               else {
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            }
            else {
               pendingTrackInfoItem = item;
               TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                  @Override
                  public void onTrackInfo(ShoutcastInfo result) {
                     showTrackInfo(item, result);
                  }
               } ;
               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(new Audio39262$17(this, item));
                  trackInfoTask = task;
                  AssetManager assetManager = null;
                  AssetFileDescriptor descriptor;
                  try {
                     // query metadata about the asset
                     assetManager = getAssets();
                     String filename = item.uri;
                     // Asset paths are relative to the playlist folder when one is set: folder a
                     // and URI b.mp3 give a/b.mp3.
                     String path = playlist != null ? playlist.folder : null;
                     if (path != null && ! "".equals(path)) {
                        filename = path + "/" + filename;
                     }
                     // openFd throws for a missing asset and for one stored compressed. The catch
                     // then drops the lookup and shows the title and description alone.
                     descriptor = assetManager.openFd(filename);
                     // The asset's descriptor is handed to the task, which reads it in the
                     // background.
                     task.execute(new AssetFileDescriptor[] {descriptor});
                  }
                  catch (IOException e) {
                     // On failure the pending state is cleared here, and a runnable built from the
                     // item is posted to the handler to carry on without a lookup.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Audio39262$18(this, item));
                     }
                  }
               }
               else {
                  // Items that are not assets are read from their URI by FileInfoTask, with the
                  // same Audio39262$17 callback as assets.
                  FileInfoTask task = new FileInfoTask(new Audio39262$17(this, item));
                  trackInfoTask = task;
                  task.execute(new String[] {item.uri});
               }
            }
         }
         else {
            // Without an item, the progress dialog is closed after this call returns, with a toast.
            if (handler != null) {
               handler.post(new Audio39262$19(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }
      }
   }

   /**
    * Kept apart from the sound request codes 1 to 3, so the settings screen's result is not
    * confused with them.
    */
   static final int REQUEST_WRITE_SETTINGS = 50;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         // After the settings screen, a granted write permission resumes with the storage check
         // for the remembered request and a refusal drops it; the screen's resultCode is not used,
         // only the current permission.
         if (canWriteSettings()) {
            // go ahead and respond to the pending request
            if (pendingType != -1 && pendingItemId != -1) {
               checkStoragePermission(pendingType, pendingItemId);
            }
         }
         else {
            pendingType = -1;
            pendingItemId = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   // true unless the device reports that it has no phone
   private boolean hasTelephony()
   {
      // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
      boolean ok = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if (tm != null) {
         int phoneType = tm.getPhoneType();
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
             ok = false;
         }
      }
      return ok;
   }

   // sets the selected item as a ringtone, notification or alarm sound
   private void setAsSound(int itemIndex, int ringtoneType) {
      // External storage must be mounted before an item is handed on; the checks then run in
      // order: playlist, valid index, not a live stream, and for ringtones a phone.
      boolean validFilename = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      if (validFilename) {
         if (playlist != null) {

            AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;

            if (item != null) {

               if (item.type.isLiveStream()) {
                  // can't save live stream as a sound
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {

                  // SetRingtoneService receives the item, the playlist folder and the ringtone
                  // type, and answers with the broadcasts SetRingtoneReceiver listens for.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else {
               // bad index
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            // bad playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         // can't set ringtone because external storage not writable
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private String getSoundTypeName(int ringtoneType) {
      // Names the sound type for the error toasts; callers pass only the three RingtoneManager
      // types, and any other value throws.
      String name = "";
      switch (ringtoneType){
         case RingtoneManager.TYPE_ALARM:
            name = Audio39262.this.getString(R.string.alarm_sound);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = Audio39262.this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            name = Audio39262.this.getString(R.string.ringtone);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return name;
   }

   private String getNowPlayingText(AudioItem item) {
      // Builds a line of the form title (album, artist, year), listing only the parts present,
      // then appends the URI for remote items. Example: title T, album A and year Y with no artist
      // give T (A, Y). An untitled item uses its URI alone and a null item gives empty text; the
      // result is always wrapped in listening_to.
      String now = "";

      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            // story title
            now = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
               now += " (";

               if (hasAlbum) {
                  now += album;

                  if (hasArtist) {
                     now += ", " + artist;
                  }

                  if (hasYear) {
                     now += ", " + year;
                  }
               }
               else if (hasArtist) {
                  now += artist;
                  if (hasYear) {
                     now += ", " + year;
                  }
               }
               else if (hasYear) {
                  now += year;
               }

               now += ")";
            }

            if (item.isRemote()) {
               // append the item's link
               if (now.length() > 0) now += " ";
               now += item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0) {
            now = item.uri;
         }
      }

      return getString(R.string.listening_to, now);
   }

   @Override
   public void onClick(View view) {
      if (view == null) return;

      int id = view.getId();
      // Play hands the playlist to the service and asks it to start at the playlist's current
      // index, or 0 when there is no playlist.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            startService(intent);

            Audio39262.getEventName();
            getString(R.string.Audio39262_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39262");

         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // When the service holds this playlist, previous and next go to the service; otherwise
         // only the playlist's current index moves and the rows are redrawn, without starting
         // playback.
         if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (isCurrentPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
         // state.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {

         // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
         // for each step.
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
         } // switch
      }
   }

   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null) {
            statusToast.setText(text);
            statusToast.show();
         }
      }
   }

   // keeps the current track index of a newly loaded playlist in line with the service
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Does nothing without a service reference or a new playlist.
      if (audioService != null && newPlaylist != null) {
         Playlist plCurrent = audioService.getPlaylist();
         if (plCurrent != null) {
            Playlist.sync();
            // At both callers the playlist field already refers to newPlaylist, so this compares
            // the service's list with the new one; a matching list only gets the playback state
            // copied below.
            if (!plCurrent.matches(playlist)) {
               // A different playlist in the service is left playing, and the new list is not
               // handed over.
               if (!plCurrent.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is trusted only when its item is the one playing; otherwise
               // the playing item is searched in the new list, first as an item and then by URI.
               // Example: index 4 with a different item playing that sits at 7 in the new list
               // sets 7. An index of -1 leaves the new list's index unchanged.
               int trackIndex = plCurrent.getCurrentIndex();
               if (trackIndex == -1 || !(AudioItem.areSame(plCurrent.getItem(trackIndex), audioService.getCurrentItem()))) {
                  AudioItem track = audioService.getCurrentItem();
                  if (track != null) {
                     trackIndex = newPlaylist.indexOf(track);
                     if (trackIndex == -1) {
                        trackIndex = newPlaylist.indexOfUri(track.uri);
                     }
                  }
                  else {
                     trackIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(trackIndex)) {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }
            // The service's playback state is copied onto the new list whenever the service has a
            // playlist.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
      }
   }

   /**
    * Receives the audio service binder; the service comes from the binder's serviceRef, and the
    * later steps check it for null.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         audioService = (AudioService)serviceBinder.serviceRef.get();

         serviceBound = true;
         // The controls are refreshed as soon as the service is known.
         updatePlaybackUi();

         if (audioService != null && isCurrentPlaylistPlaying() &&
            audioService.getState() == AudioService.PlaybackState.Paused) {
            // start blinking
            if (titleBlinker != null) {
               titleBlinker.start();
            }
         }

         // if we have a preloaded playlist, sync it to the service playlist
         if (playlist != null && audioService != null) {
            Playlist other = audioService.getPlaylist();
            // An empty service adopts this playlist; a service already on the same playlist keeps
            // its own object, which replaces the field and the adapter's list so both sides share
            // one instance; a service on another playlist is left alone.
            if (other == null || other.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }
            else if (playlist.isSamePlaylist(other)) {
               playlist = other;
               audioService.retryCount = 0;
               audioService.setAutoResume(false);

               // update view
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(other);
               }
            }

            // Pending auto play runs here when refreshPlaylistView ran before the service
            // connected; unlike there, it plays regardless of the service's state.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               startFromFirstTrack = false;
            }
            else if (startFromFirstTrack) {
               // start from beginning
               playTrack(0);
               startFromFirstTrack = false;
            }
         }

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // audioService is not cleared here; only onDestroy clears it.
         serviceBound = false;
      }
   };

   /**
    * Fills cacheService and cacheBound, which CacheSyncTask and the download, cancel and delete
    * menu entries read; without a connected cache service those entries start AudioCacheService
    * with intents instead.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         cacheService = (AudioCacheService)serviceBinder.serviceRef.get();

         cacheBound = true;

         // reload cache
         cacheService.changeFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio39262_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // pendingTask is dropped when the cache service goes away.
         pendingTask = null;
      }
   };

   private MetadataLoader pendingTask;

   private void startRefreshAnimation() {
      // Before onCreateOptionsMenu has found the refresh item, the request is only recorded, and
      // the menu starts the spinner once it exists.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         // we did this so clear the pending
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshAnimation() {
      // The pending flag is cleared too, so a spinner requested before the menu existed does not
      // start later.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
   }

   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Reschedules itself every 1000 ms while the service plays; once playback stops, or
         // onStop has cleared seekBar, the chain ends. A position of -1 shows 0:00.
         if (audioService != null && seekBar != null) {
            int pos = audioService.getPosition();
            if (pos != -1) {
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormatter.format(pos));
            }
            else {
               seekBar.setProgress(pos);
               setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
               // schedule another update
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   private void updatePlaybackUi()
   {
      // seekBar is looked up on every call, undoing the reset in onStop.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         // The controls are live only when the service holds this playlist; otherwise everything
         // is reset to zero and the no-track title.
         if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               int duration = audioService.getDuration();
               seekBar.setMax(duration);

               // The title is refreshed from the service when the title view was dropped, nothing
               // has been shown, or the placeholder is showing; otherwise a title set by an error
               // or state broadcast is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  // update status text
                  String text = audioService.getNowPlayingText();
                  setTrackTitle(text);
               }

               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               duration = audioService.getDuration();
               // A duration of -1 shows 0:00 as the total.
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else {
                  setTotalTime("0:00");
               }

               if (audioService.isPlaying()) {
                  // Starts progressUpdater while playing; each call here posts another one-second
                  // update.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek; the setProgress calls from the updater and broadcasts
                  // pass fromUser false. The time label follows the drag even when the service
                  // holds another playlist.
                  if (fromUser && audioService != null) {
                     if (isCurrentPlaylistPlaying()) {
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
            // Pause shows while playing and play otherwise; setPlayPauseVisible checks the
            // playlist again.
            setPlayPauseVisible(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }
   }

   private void loadPlaylist(long expiry) {
      // The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR; expiry is passed
      // as the maximum age in milliseconds.
      Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.action.LOAD", null, this, Audio39262_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
      startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager.action.SAVE", null, this, Audio39262_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
      // The list is published to the manager's static slot before the service starts, because the
      // save intent carries only the file name.
      Audio39262_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void setPlayPauseVisible(boolean playing) {

      // Play and pause are exclusive: pause shows only when playing is requested and the service
      // holds this playlist, play in every other case.
      if (playing && isCurrentPlaylistPlaying()) {
         playing = true;
      }
      else {
         playing = false;
      }

      if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE); // show play
         }
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         switch (shuffleMode) {
            // SEQUENTIAL resets the drawable and tints it with iconColor; SHUFFLE keeps the
            // current drawable and tints it with toolbarColor to mark it active.
            case SEQUENTIAL:
               btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               btn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView iv = ((ImageView)findViewById(R.id.indicator_repeat));
      if (iv != null) {
         switch (repeatMode) {
            case OFF:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
               break;
            // For ALL_TRACKS the colorPrimary filter is replaced by the next setColorFilter call,
            // so the icon ends up tinted with toolbarColor like ONE_TRACK, but with the plain
            // repeat drawable.
            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               {
                  int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                  iv.setColorFilter(color);
               }
               iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void setTotalTime(String total) {
      // The time views are looked up on first use and kept; onStop does not clear them.
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) totalTimeView.setText(total);
   }

   private void setCurrentTime(String position) {

      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) currentTimeView.setText(position);
   }

   private void setTrackTitle(String status) {
      // statusText is updated even when the view is missing, so the text is still saved and
      // restored on recreation.
      statusText = status;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) trackTitleView.setText(status);
   }

   private void stopTitleBlink() {
      // Needs currentTimeView; the view is made visible again because the blinker may have stopped
      // while it was hidden.
      if (titleBlinker != null && currentTimeView != null) {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }
}
