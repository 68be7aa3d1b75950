/*
 * Drives a playlist screen for audio tracks. It lists the tracks in a RecyclerView, wires the
 * play, pause, previous, next, shuffle and repeat controls, and hands playback to a bound
 * AudioService and download bookkeeping to a bound AudioCacheService. The playlist is either built
 * straight from resource arrays in onCreate or requested from Audio39311_PlaylistManager through
 * load, expand and save intents. Those results come back as local broadcasts that replace
 * currentPlaylist and pass it to the service. onStart binds the player and registers the three
 * receivers and onStop undoes both, so every handler checks currentPlaylist and audioService
 * before acting; shuffle and repeat modes live in SharedPreferences and are read back from there
 * on each query.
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
 * Acts as the click listener for every transport and mode button wired in onCreate, and receives
 * tap and long-press callbacks from PlaylistAdapter. That makes onClick, onItemClick and
 * onCreateItemContextMenu the entry points for user actions on this screen.
 */
public class Audio39311 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so all instances of this activity share one helper; isHelperEnabled asks it with
     * this activity and the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    @Override
    protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }

    @Override public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Obtained in onCreate, and all three receivers are registered and unregistered through it.
     * LocalBroadcastManager only delivers intents sent through the same manager within this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MetadataLoader cacheLoadTask;
    /**
     * Background pass that reconciles each track's cache record with the file on disk and with the
     * player's state. It returns a Boolean that says whether the list must be redrawn. Every step
     * reads fields of activity, so activity must be assigned before execute is called. onStop
     * cancels the task with interruption allowed, and the loops check isCancelled once per track.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio39311 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on each path, so this cast holds; a redraw happens
            // only when at least one record changed and the list view still exists.
            Boolean needToRefresh = (Boolean)result;

            if (!isCancelled() && needToRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adp = activity.recyclerView.getAdapter();

                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Starts false and becomes true as soon as any track's record is rewritten. It is
            // never reset inside the loops, so one change anywhere leads to a single redraw at the
            // end.
            boolean needToRefresh = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a settings change made during the walk
                // takes effect on the next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioService audioSrv = activity.audioService;

                if (audioSrv != null) {
                    // When the service plays a different playlist, AudioItem.empty() is used for
                    // the isSameAs comparison instead of the service's item, and the
                    // playingCurrentPlaylist checks below keep the playing-state branch from
                    // running.
                    boolean playingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(audioSrv.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? audioSrv.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        // Checked before each track, so a cancel from onStop ends the walk early;
                        // under AsyncTask's rules a cancelled task gets onCancelled instead of
                        // onPostExecute, so no redraw follows.
                        if (isCancelled()) break;

                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Only URIs that the cache service tracks have their records
                            // reconciled here; an untracked current track can still be given a
                            // playing status by the block after this one.
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(fromUri);

                                // A record flagged as cached is kept only when caching is enabled,
                                // the record names a non-empty file, and that file exists at
                                // getFilePath. For example, with caching disabled isCached is
                                // false even for a file present on disk, so the flag is cleared
                                // and a redraw is requested.
                                if (ci.cached) {
                                    boolean isCached = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(ci.fileName))).exists();
                                    if (!isCached) {
                                        activity.cacheService.setFlag(fromUri, false);
                                        needToRefresh = true;
                                    }
                                }
                                else {
                                    // An unflagged record in the DOWNLOADED state is settled
                                    // either way: an existing file sets the cached flag, and a
                                    // missing one resets the state to NONE. Both outcomes request
                                    // a redraw.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(ci.fileName))).exists();
                                        if (isCached) {
                                            activity.cacheService.setFlag(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        needToRefresh = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;

                                // With auto-download enabled, a QUEUED track starts downloading
                                // here, but only if the item reports itself downloadable and is
                                // not a live stream.
                                if (downloadAllEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // queued item - download
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! playingCurrentPlaylist || ! isCurrentTrack) {
                                        // this item is tracked in the cache as playing but not the current track
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        needToRefresh = true;
                                    }
                                }
                            }

                            // The current track's status comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When the service is in
                            // neither state, nothing is written for it here.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (audioSrv.isPlaying()) {
                                    if (audioSrv.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needToRefresh = true;
                                }
                                else if (audioSrv.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    needToRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no bound player, only the file-versus-flag reconciliation runs; queued
                    // downloads and playing states are left untouched.
                    int trackCount = activity.currentPlaylist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(fromUri);

                                if (ci.cached) {
                                    boolean isCached = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(ci.fileName))).exists();
                                    if (! isCached) {
                                        activity.cacheService.setFlag(fromUri, false);
                                        needToRefresh = true;
                                    }
                                }
                                else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(ci.fileName))).exists();
                                        if (isCached) {
                                            activity.cacheService.setFlag(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        needToRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService cacheSrv = activity.cacheService;
            }

            return new Boolean(needToRefresh);
        }

    }

    /**
     * Text shown in the track info dialog (id 2). showTrackInfo fills it, onSaveInstanceState
     * writes it to the saved state and onCreate reads it back, with trackInfoScrollY restoring the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog can
     * start the right task. It is saved as a Parcelable, so a recreated activity still counts the
     * info dialog as pending, and it is cleared once showTrackInfo runs.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isNewInvalidUrl and saved under "LastBad7Html"; volatile, so a value written
     * from another thread is seen on the UI thread.
     */
    volatile String lastInvalidTrackUrl;

    /**
     * True when the resource track list needs Audio39311_PlaylistManager to expand it. It decides
     * between loading and building the playlist in onCreate, whether onStop saves the playlist,
     * and whether onRestart requests it again.
     */
    private boolean playlistIsExpandable;
    private boolean configChanging;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; it is set from
     * playlistIsExpandable or restored from saved state.
     */
    private boolean needRefreshAction;
    private int controlsBackgroundColor;

    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;

    private CacheRefreshTask cacheTask;

    /**
     * Only passed to ListNames.getName to build the fallback share text.
     */
    int currentTrackIndex = -1;
    /**
     * The playlist shown in the list. When the service connects and already holds the same
     * playlist, this is replaced by the service's own instance, so both share one index and
     * playback state. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it with the
     * manager's result.
     */
    private Playlist currentPlaylist;

    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm sound) and list index, kept while a
     * rationale dialog, the system permission prompt or the write-settings screen is open. Both go
     * back to -1 once the request finishes or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    // media & cache info
    private AudioService audioService;
    /**
     * Set only in the connection callbacks, so each use checks it for null; a null audioService
     * makes the screen show the no-track state.
     */
    private AudioCacheService cacheService;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether to blank or overwrite the
     * title, and it is saved under "StatusText".
     */
    private String statusText;

    /**
     * Created on first use and then reused, so rapid shuffle or repeat toggles change the text of
     * one toast rather than stacking new ones.
     */
    private Toast statusToast = null;

    /**
     * Both tints are replaced by applyThemeColors at the end of onCreate when a toolbar theme
     * resolves, and again whenever applyColors runs.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * A non-null receiver is a registered one. onStart creates and registers each only when it is
     * null, and onStop unregisters and nulls it, so a start-stop cycle never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * onStart binds only when neither flag is set, which prevents a second bind while the first
     * connection is still pending; onStop clears both after unbinding.
     */
    private boolean playbackServiceBound = false;
    private boolean cacheServiceBound;
    private boolean bindingRequested = false;
    /**
     * Asks the load or connection path to start track 0. onCreate sets it false, and
     * refreshPlaylistView and the connection callback reset it after use.
     */
    private boolean autoPlayOnLoad;

    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds and which
     * onContextItemSelected still acts on. shareOptionsEnabled instead decides whether the toolbar
     * share item is kept.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionsEnabled = true;

    /**
     * Flipped on each blink tick; the tick shows the time view when it is true and hides it when
     * false.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created along with the activity on the UI thread, so runnables posted from info-task
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * On connection, the service reference is taken and the controls are synced. The activity's
     * playlist is then either handed to an idle service or swapped for the service's own instance.
     * Pending autoplay is served last, so it plays against the final playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder. Its serviceRef yields the service
            // instance, which may be null, so later uses test audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackServiceBound = true; updatePlaybackUi();

            // A paused service playing this playlist restarts the blinking time display, the same
            // as the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // get the current playlist and map to the list data
            if (currentPlaylist != null && audioService != null) {
                Playlist currentSvcPlaylist = audioService.getPlaylist();

                // An empty service gets this screen's playlist, with retries reset and auto-resume
                // off. A service busy with another playlist is left alone.
                if (currentSvcPlaylist == null || currentSvcPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (currentPlaylist.isSamePlaylist(currentSvcPlaylist)) {
                    currentPlaylist = currentSvcPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentSvcPlaylist);
                    }
                }

                // A track index from the launch intent takes priority over autoPlayOnLoad. Both
                // are consumed here, so a later reconnection does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The icons follow the modes stored in preferences rather than the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; bindingRequested keeps its value.
        @Override public final void onServiceDisconnected(ComponentName name) {
            playbackServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cache service reference from the binder; unlike the player connection, it is used
            // without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;
            // These two calls run in this order each time the cache service connects:
            // "audio_cache.dat" goes to changeFile before "Audio39311_cache.dat" goes to
            // mergeAndDelete.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39311_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    ////// Audio Player Broadcast Receiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the player broadcasts registered in onStart: STATE_CHANGED, POSITION_CHANGED,
         * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays a different playlist or is unbound,
            // so this screen's seek bar and title follow only its own playlist.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of an AudioService.PlaybackState constant;
                // Enum.valueOf throws for null or for an unknown name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi(); // sync seekbar to playback progress and start updating it
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // While preparing, the now-playing text is shown, the pause button replaces
                    // play, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // After any state broadcast, including one that matches no case, the whole list is
                // notified so every row is rebound against the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used directly as seek bar progress, on the same scale as the
                    // maximum that updatePlaybackUi sets from getDuration; a missing extra reads
                    // as 0.
                    int seekPos = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackTitle = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

                // An empty or missing title becomes the no_track text. A non-empty title is
                // replaced by an empty string when the service is stopped and the title does not
                // already show no_track, matching the Stopped case above.
                if (newTrackTitle == null || newTrackTitle.length() == 0) {
                    newTrackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    newTrackTitle = "";
                }

                setTrackTitle(newTrackTitle);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ////// Set Ringtone Broadcast Receiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    ////// Playlist Manager Broadcast Receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results of the manager's load, expand and save requests. Load and expand results
         * both replace currentPlaylist while keeping the user's stored repeat and shuffle modes,
         * then sync the playlist with the service. A failed load falls back to expanding the
         * resource list.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced. It is true when the service has no
                // playlist or holds the same playlist as the one being replaced, and only then is
                // the service given the new object below.
                boolean wasRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // keep the current repeat and shuffle modes on the loaded playlist
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();
                // The manager publishes its result through a static rather than through the
                // intent; a null result leaves the screen as it was.
                Playlist loadedPlaylist = Audio39311_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = origRepeatMode;
                    currentPlaylist.shuffleMode = origShuffleMode;

                    // syncPlaylistWithService runs first, so the new playlist's current index
                    // follows the track the service is playing before the service receives the
                    // playlist.
                    syncPlaylistWithService(currentPlaylist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, with the modes just applied, is written back through
                    // the manager.
                    savePlaylist();

                    // playlist refreshed so reset the service
                    if (wasRunning) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi(); // sync seekbar to playback progress and start updating it

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource list is expanded instead; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without the save, because expandPlaylist
                // already asks the manager to save after expanding. The refresh animation stops
                // even when no playlist came back.
                boolean wasRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // keep the current repeat and shuffle modes on the expanded playlist
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39311_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = origRepeatMode;
                    currentPlaylist.shuffleMode = origShuffleMode;

                    syncPlaylistWithService(currentPlaylist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // playlist refreshed so reset the service
                    if (wasRunning) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect: it stops the refresh animation, which would otherwise keep
                    // running after a failed expand.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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

    // hands the given playlist to the service, keeping the service's current track where possible
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.sync();

                // Both callers pass currentPlaylist, so playlist and currentPlaylist are the same
                // object here. If the service's playlist neither matches it nor is the same
                // playlist, the method returns before setPlaylist and the service stays on its own
                // list. A matching playlist skips the index search.
                if (! svcPlaylist.matches(currentPlaylist)) {
                    if (! svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the item is looked up in the new playlist with indexOf and then by
                    // URI. For example, if the service sits at index 3 but its current item is now
                    // at index 5 of the refreshed list, indexOf yields 5.
                    int currentSvcTrackIndex = svcPlaylist.getCurrentIndex();

                    if (currentSvcTrackIndex == -1 || ! AudioItem.areSame(svcPlaylist.getItem(currentSvcTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentPlayingItem = audioService.getCurrentItem();

                        if (currentPlayingItem != null) {
                            currentSvcTrackIndex = playlist.indexOf(currentPlayingItem);

                            if (currentSvcTrackIndex == -1) {
                                currentSvcTrackIndex = playlist.indexOfUri(currentPlayingItem.uri);
                            }
                        }
                        else {
                            currentSvcTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, is not applied, so the playlist
                    // keeps its own index.
                    if (playlist.isValidIndex(currentSvcTrackIndex)) {
                        playlist.setCurrentIndex(currentSvcTrackIndex);
                    }
                }

                // Copies the service's state onto the playlist, so savePlaybackState stores the
                // live state.
                playlist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, or after the index sync; retries are reset
            // along with the new playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A negative position is ignored; any other tap plays that row and sends a Play analytics
     * event.
     */
    @Override public final void onItemClick(int position) { // tap on item

        if (position < 0) return;

        playTrack(position);

        // send analytics data
        getEventName();
        getString(R.string.Audio39311_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39311");
    }

    /**
     * Sets the playlist's index first, then asks the service to play the adapter's item at that
     * index. Without a bound service or a matching adapter item, only the index changes. Otherwise
     * the service gets the playlist and a play intent carrying TRACK_INDEX, and the UI is then
     * synced or a bind is requested.
     */
    private void playTrack(final int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (itemToPlay != null && audioService != null) {
            // update the service playlist
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The play command is delivered with startService, and the same intent is reused as
            // the bind intent below when no binding exists yet.
            Intent audioServiceStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
            startService(audioServiceStart);

            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // write the service's now-playing text.
            trackTitleView = null;

            if (! playbackServiceBound) {
                bindingRequested = true;
                bindService(audioServiceStart, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi(); // sync seekbar to playback progress and start updating it
            }
        }
    }

    /**
     * A fixed preferences file, separate from getPreferences, holds REPEAT_MODE and PLAYLIST_MODE;
     * getRepeatMode and getShuffleMode read from it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode in every place it is kept: the service, the current playlist, the icon and
     * the preferences file. commit writes synchronously, so a following getRepeatMode sees the new
     * value. A non-empty status is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        // show status toast
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Sets the mode on the current playlist and shuffles it when the mode is SHUFFLE. The
     * service's playlist gets the same mode, but is shuffled separately only when its order
     * differs from the current playlist's, so an object shared by both is shuffled once. Switching
     * to SEQUENTIAL reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String status) {
        boolean hasRandomized = false;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            hasRandomized = newMode == Playlist.ShuffleMode.SHUFFLE;

            if (hasRandomized) {
                currentPlaylist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || ! svcPlaylist.hasSameOrder(currentPlaylist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        // show status toast
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Preferences are the source of truth. Whenever a preferences object exists, the stored name
     * is returned, or OFF when none is stored; the playlist or service is consulted only without
     * one. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under the key PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex" in the activity's own preferences,
     * where refreshPlaylistView reads it back. It also stores the playlist's playback state and
     * current index. LinearLayoutManager returns -1 when no row is fully visible, and that case is
     * stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // get the first completely visible item
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstPos);

                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playbackState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when share options are
     * off. The refresh item is kept only when needRefreshAction is set, and a refresh animation
     * requested before the menu existed starts now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionsEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes before the menu is shown;
     * an unmatched repeat mode falls through to the OFF entry.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu menuSheet = shuffleMenu.getSubMenu();

            if (menuSheet != null) {
                MenuItem checkItem = menuSheet.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu menuSheet = repeatMenu.getSubMenu();

            if (menuSheet != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int tagId;

                switch (repeatMode) {
                    default:
                    case OFF:
                        tagId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        tagId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        tagId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkItem = menuSheet.findItem(tagId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. The shuffle entries set the mode and then return the base class's
     * result, while the repeat entries change the mode only while a playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            // The list position is saved before expanding, so refreshPlaylistView can restore it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                // send analytics data
                getEventName();
                getString(R.string.Audio39311_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39311");
                Analytics.trackEvent("Audio", "Refresh", null);

                return true;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }

                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }

                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }

                return super.onOptionsItemSelected(item);

            // When the service has a track, the share text is the now-playing text wrapped in
            // listening_to, followed by the URI for a remote item. Otherwise the playlist's
            // current item goes through buildShareText, and an empty result falls back to the list
            // name. For a remote track titled T at U, the text is listening_to(T), a space, and U.
            case R.id.share:
                String subject = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0 && ! currentTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (subject.length() > 0) subject += " ";

                        subject += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    subject = buildShareText(currentPlaylist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, ListNames.getName(this, currentTrackIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as the one shown. Most
     * controls use it to choose between commanding the service and changing the local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    // --------- Runnable to update SeekBar progress
    private Runnable progressUpdater = new Runnable() {
        // Each run copies the service position to the seek bar. It reschedules itself 1000 ms
        // later only while the service is playing, so the chain ends by itself on pause or stop. A
        // position of -1 is passed to setProgress, which clamps it to the bar's range, and the
        // time label shows 0:00.
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the long-press menu for a valid index. Each entry uses the list index as its item id
     * and the action as its group: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
     * track info; onContextItemSelected dispatches on these groups. The ringtone entry also
     * requires a device with a phone type.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) { // long press on item
        if (currentPlaylist != null && currentPlaylist.isValidIndex(listIndex)) {
            AudioItem itemTouched = currentPlaylist.getItem(listIndex);

            if (itemTouched != null) {
                menu.setHeaderTitle(itemTouched.title);

                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the list index from the item id and dispatches on the group id. An id of -1 goes to
     * the base class, unknown groups fall to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        int listIndex = item.getItemId();

        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound groups 1 to 3 need two permissions, in order. Write-settings comes first,
            // through the system screen whose result returns in onActivityResult. Storage comes
            // next, and setTrackAsSound runs after that.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(listIndex);

                        if (shareItem != null) {
                            String subject = buildShareText(shareItem);

                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, ListNames.getName(this, currentTrackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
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

            // Records the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the info task for gettingTrackInfoItem.
            case 6: // track info
                if (currentPlaylist != null) {
                    AudioItem infoItem = currentPlaylist.getItem(listIndex);

                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        gettingTrackInfoItem = infoItem;

                        showDialog(3);
                    }
                }
                break;

            // Downloads the item and then plays it. The play request is wrapped in a PendingIntent
            // for the service to fire later. It carries the track index, playlist id, manager
            // prefix and title, plus a second PendingIntent that reloads the saved playlist file.
            // Each PendingIntent gets its own request code from IdGenerator, so it is not matched
            // to an earlier one that differs only in extras.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem cacheAndPlayItem = currentPlaylist.getItem(listIndex);

                    if (cacheAndPlayItem != null && cacheAndPlayItem.isDownloadable() && ! cacheAndPlayItem.type.isLiveStream()) {
                        int intentId = IdGenerator.next();

                        Playlist fromPlaylist = currentPlaylist;
                        String requestedTrackTitle = cacheAndPlayItem.title;
                        Intent startIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", listIndex);
                        startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                        if (fromPlaylist != null) {
                            startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", fromPlaylist.id);
                        }

                        startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39311_PlaylistManager.getActionPrefix());

                        if (requestedTrackTitle != null && ! requestedTrackTitle.isEmpty()) {
                            startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", requestedTrackTitle);
                        }

                        Intent loadIntent = Audio39311_PlaylistManager.createLoadIntent(this, "Audio39311_playlist.json");
                        startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, intentId, startIntent, 0);

                        // With a bound cache service the download starts directly. Otherwise a
                        // DOWNLOAD intent starts the service with the URI, autoplay set, and the
                        // play PendingIntent.
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(cacheAndPlayItem.uri, false, true, pi);
                            }
                            else {
                                Intent cacheServiceStart = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", cacheAndPlayItem.uri);
                                cacheServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                cacheServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheServiceStart);
                            }

                            // send analytics data
                            getEventName();
                            getString(R.string.Audio39311_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39311");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, under the same downloadable and not-live checks as group 11, with
            // autoplay off.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem cacheOnlyItem = currentPlaylist.getItem(listIndex);

                    if (cacheOnlyItem != null && cacheOnlyItem.isDownloadable() && ! cacheOnlyItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(cacheOnlyItem.uri);
                        }
                        else {
                            Intent cacheServiceStart = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", cacheOnlyItem.uri);
                            cacheServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(cacheServiceStart);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the request is dropped.
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem cacheOnlyItem = currentPlaylist.getItem(listIndex);

                    if (cacheOnlyItem != null) {
                        cacheService.cancelDownload(cacheOnlyItem.uri);
                    }
                }
                break;

            // Deletes the cached file directly when the cache service is bound, and otherwise
            // through a DELETE intent that carries the URI.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem cacheDeleteItem = currentPlaylist.getItem(listIndex);

                    if (cacheDeleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(cacheDeleteItem.uri);
                        }
                        else {
                            Intent deleteServiceStart = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", cacheDeleteItem.uri);
                            startService(deleteServiceStart);
                        }
                    }
                }
                break;

            case 14:
                playTrack(listIndex);

                // send analytics data
                getEventName();
                getString(R.string.Audio39311_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39311");
                break;

            case 15:
                playTrack(listIndex);

                // send analytics data
                getEventName();
                getString(R.string.Audio39311_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39311");
                break;

            // Pause, and stop in group 17, act only when the touched row is the current track of
            // the playlist the service is playing.
            case 16:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(listIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(listIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restarts a track from zero. For the current track of the playing playlist, the
            // service seeks to 0 and the cached progress is zeroed. For any other track only the
            // cached progress is zeroed, which needs the cache service. The list is redrawn only
            // when one of these ran.
            case 18:
                boolean playlistChanged = false;

                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(listIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        playlistChanged = true;

                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(listIndex), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getUri(listIndex), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adp = recyclerView.getAdapter();

                        if (adp != null) {
                            adp.notifyDataSetChanged();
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
     * Records the request and track. If storage permission is already granted, setTrackAsSound
     * runs at once; otherwise permission is requested, after a rationale dialog when the system
     * asks for one. The dialog's OK uses pendingPermissionRequest as the request code, and the
     * result arrives in onRequestPermissionsResult, which reads the stored track.
     */
    private void requestStoragePermission(int requestCode, int listIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = listIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39311.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;

                            default:
                                // Cancel, or any button other than OK, clears the pending request
                                // so a later result does not act on it.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio39311.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the immediate path too, so both fields are -1 whenever no request is
            // outstanding.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel handler instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClicked, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClicked)
                .setNegativeButton(android.R.string.cancel, buttonClicked)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 match requestStoragePermission's codes, and a grant runs setTrackAsSound on the
     * stored track. The pending fields are cleared whatever the outcome, including for codes
     * passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this package
     * with request code 50. onActivityResult then checks canWriteSettings and continues with the
     * storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int listIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = listIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Below API 23 there is no write-settings permission to check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when an info fetch finishes. It clears the task state, then posts to the UI-thread
     * handler, which closes the progress dialog, fills the dialog texts and shows dialog 2.
     * Artist, album and year are set empty, so only the title, stream status text and description
     * can appear.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(3);

                    // The empty info is recognised by reference. With real info, a non-empty song
                    // title is appended after two line separators. Five status lines are also
                    // joined: online when status is non-zero, current and unique listeners, peak,
                    // maximum and bit rate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String serverStatusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitRateText = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = serverStatusText + lineBreak + currentListenersText + lineBreak + peakListenersText + lineBreak + maxListenersText + lineBreak + bitRateText;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset resets, so fresh info opens at the top; a saved offset
                    // applies only after recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    // The analytics label is chosen from isNewInvalidUrl for the item's URI.
                    if (isNewInvalidUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last recorded one. A null URL gives false, and when
     * no URL is recorded every non-null URL gives true.
     */
    private boolean isNewInvalidUrl(String fromUrl) {
        return fromUrl != null && ! fromUrl.equals(lastInvalidTrackUrl);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running task and removes the dialog, so it is built
     * anew next time.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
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
                        });

                dlg = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dlg = progressDialog;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For dialog 2, each
     * section (artist, album, year, stream status, description) has its heading, divider and text
     * shown only when its text is non-empty, and hidden otherwise.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // update artist display
                    View hdr = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hdr != null) hdr.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) hdr.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    // update album display
                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdr != null) hdr.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) hdr.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    // update year display
                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hdr != null) hdr.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) hdr.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    // update shoutcast display
                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hdr != null) hdr.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) hdr.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    // update description display
                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hdr != null) hdr.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the restored offset is applied after the description
                                // text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hdr != null) hdr.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (descText != null) descText.setVisibility(View.GONE);
                    }
                }
            } break;

            // Dialog 3 starts the info fetch for gettingTrackInfoItem. A live stream is queried by
            // URL through StreamInfoTask when isNewInvalidUrl allows it, and otherwise empty info
            // is shown at once. An asset is opened through the asset manager, with the playlist
            // folder as prefix when one is set. Any other item is read through FileInfoTask by
            // URI.
            case 3: {
                final AudioItem currentItem = gettingTrackInfoItem;

                if (currentItem != null) {
                    String fileName;

                    if (currentItem.type.isLiveStream()) {
                        if (isNewInvalidUrl(currentItem.uri)) {
                            gettingTrackInfoItem = currentItem;

                            Audio39311$16 trackInfoListener = new Audio39311$16(this, currentItem);

                            StreamInfoTask infoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{currentItem.uri});
                        }
                        else {
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = currentItem;

                        Audio39311$17 trackInfoListener = new Audio39311$17(this, currentItem);

                        if (currentItem.isAsset()) {
                            AssetInfoTask fileInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = fileInfoTask;

                            try {
                                fileName = currentItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;

                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3";
                                // a null or empty folder opens the uri as given.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                AssetFileDescriptor aid = getAssets().openFd(fileName);
                                fileInfoTask.execute(new AssetFileDescriptor[]{aid});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio39311$18(this, currentItem));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, as after a cancel, a runnable is posted and an
                    // analytics error event is sent.
                    if (handler != null) {
                        handler.post(new Audio39311$19(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            } break;
        }
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request 50 is the write-settings screen. If the permission is now held and a request is
     * still pending, the storage step follows; otherwise the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else { // permission was denied so give up
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports no phone
     * service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream. For ringtones only, it also checks that the device has a
     * phone type. Each failure shows its own toast. On success, SetRingtoneService is started with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int listIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                boolean canGetRingtone = currentPlaylist.isValidIndex(listIndex);
                AudioItem curItem = canGetRingtone ? currentPlaylist.getItem(listIndex) : null;

                if (curItem != null) {
                    if (! curItem.type.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", curItem);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(ringtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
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

    /**
     * Maps the three RingtoneManager types used by this screen to display names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                 return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds "title (album, artist, year)" from only the parts present, appends the URI after a
     * space for remote items, and wraps the result in the listening_to string. For title T, no
     * album, artist A and year Y, the inner text is "T (A, Y)". With no title the URI alone is
     * used, and with neither, listening_to gets an empty argument.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String titleText = item.title;

            if (titleText != null && titleText.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";

                    if (hasAlbum) {
                        titleText += albumText;

                        if (hasArtist) {
                            titleText += ", " + artistText;
                        }

                        if (hasYear) {
                            titleText += ", " + yearText;
                        }
                    } else if (hasArtist) {
                        titleText += artistText;

                        if (hasYear) {
                            titleText += ", " + yearText;
                        }
                    } else if (hasYear) {
                        titleText += yearText;
                    }

                    titleText += ")";
                }

                if (item.isRemote()) {
                    if (titleText.length() > 0) titleText += " ";

                    titleText += item.uri;
                }

                shareText = titleText;
            } else {
                String urlText = item.uri;

                if (urlText != null && urlText.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service with the
     * current index, or 0 when there is no playlist. Previous and next command the service only
     * when it is on this playlist, and otherwise move the local index and redraw the list. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each change
     * with a toast.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;

                    Intent audioServiceStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    audioServiceStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                    startService(audioServiceStart);

                    // send analytics data
                    getEventName();
                    getString(R.string.Audio39311_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39311");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adp = recyclerView.getAdapter();

                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adp = recyclerView.getAdapter();

                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // toggle shuffle mode
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // cycle through repeat modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                switch (currentRepeatMode) {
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any pending start, so a refresh that ends
     * before the menu exists does not start the animation later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar fresh on each call and returns when the controls are absent. Without a
     * bound service on this playlist, the controls show a disabled, zeroed no-track state.
     * Otherwise the bar's maximum is the duration, position and total time are shown, the progress
     * updater starts while playing, and a listener sends user drags to the service.
     */
    private void updatePlaybackUi() {
        if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) == null) {
            return;
        }

        if (audioService == null || ! isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adp = recyclerView.getAdapter();

            if (adp != null) {
                adp.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is overwritten with the now-playing text only when the view was
                // dropped, the title is unset, or it shows no_track, so an error message shown as
                // the title is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();

                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalPos = audioService.getDuration();

                // A duration of -1 shows 0:00; any other value is formatted by TimeFormatter.
                if (totalPos != -1) {
                    setTotalTimeText(TimeFormatter.format(totalPos));
                }
                else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // this also starts the progress updater from the runnable
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Each call installs a new listener, replacing the earlier one. Dragging seeks only
            // while this playlist is playing, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMs under MAX_AGE_MILLISECS;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent playlistLoadStart = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.action.LOAD", null, this, Audio39311_PlaylistManager.class);

        playlistLoadStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39311_playlist.json");
        playlistLoadStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(playlistLoadStart);
    }

    /**
     * The manager takes its input through a static, so a playlist built with this screen's path,
     * modes and owner class is set before the service starts. The intent names the four resource
     * arrays that describe the tracks and asks for a save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandStart = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39311_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39311/playlist_341749_214224_39311";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39311_PlaylistManager.setCurrentPlaylist(builder.build());

        expandStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39311_track_files);
        expandStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39311_track_titles);
        expandStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39311_track_descriptions);
        expandStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39311_track_types);
        expandStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39311_playlist.json");
        expandStart.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandStart);

        startRefreshAnimation();
    }

    /**
     * Publishes currentPlaylist to the manager's static before starting the SAVE request, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.action.SAVE", null, this, Audio39311_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39311_playlist.json");
        Audio39311_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * stored by savePlaybackState. With a bound service it serves pending autoplay. A launch index
     * plays only when the service is stopped or paused on another playlist, so it never interrupts
     * running playback. autoPlayOnLoad plays track 0 under the same condition.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39311));
        }
        else {
            PlaylistAdapter adp = (PlaylistAdapter) recyclerView.getAdapter();

            if (adp != null) {
                adp.setPlaylist(currentPlaylist);
            }
        }

        // restore the previous list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // For example, when the service is paused on this same playlist, the launch index
                // is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else {
                if (! autoPlayOnLoad) {
                    return;
                }

                // determine if currentPlaylist is loaded into the player
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayOnLoad = false;
        }
    }

    /**
     * The pause button shows only when the new status is playing and the service is on this
     * playlist; otherwise play shows. Both views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean newPlayingStatus) {
        boolean isPlaying = newPlayingStatus && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the secondary tint; SHUFFLE only
     * switches the current drawable to the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the secondary tint. ONE_TRACK uses
     * the repeat-one drawable and ALL_TRACKS the plain one, both ending with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (newMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the view up once and caches it; the current-time setter below works the same way.
     */
    private void setTotalTimeText(String newText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for saving even when the
     * view is absent. onStop and playTrack null trackTitleView, so the next call finds the current
     * view.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    // toggles the current time display on and off while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so visibility alternates; nothing
        // happens before the time view has been looked up.
        @Override public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    private void stopTitleBlink() {
        // make sure the time display is visible again
        if (blinkTimer != null && currentTimeView != null) {
            // The timer is stopped and the view forced visible together, so a stop that lands on a
            // hidden tick does not leave the time hidden.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio39311_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Track to play once the playlist and service are ready. It is read from the "AutoPlayTrack"
     * extra on a fresh start only; -1 means none, and both users reset it after use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the screen: inflates the controls stub and wires the buttons and list, then restores
     * dialog and title state from a saved bundle. It reads autoplay from a fresh launch intent,
     * obtains the playlist, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean savedShowingTrackInfo = false;

        // get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39311_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            controls.setInflatedId(-1);

            View controlsRoot = controls.inflate();

            if (controlsRoot == null) {
                controls.setVisibility(View.GONE);
            }
        }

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

        ImageButton btn = (ImageButton)findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastInvalidTrackUrl = savedInstanceState.getString("LastBad7Html");
            // A pending info fetch also counts as showing info, which changes the load age chosen
            // below.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        // Read only on a fresh start, so recreation after rotation does not autoplay again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // While the manager is already loading or expanding, no new request is sent and the
        // pending broadcast delivers the playlist. On a fresh start the expandable flags are still
        // computed, and an expand in progress starts the refresh animation.
        boolean isLoading = Audio39311_PlaylistManager.isLoadingOrExpanding(this);

        if (! isLoading) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio39311_track_types, R.array.Audio39311_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // An expandable list is loaded from the saved file with 86400000 as the maximum
                // age, or with 0 when track info was showing before recreation.
                loadPlaylist(!showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39311/playlist_341749_214224_39311";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39311_track_files, R.array.Audio39311_track_titles, R.array.Audio39311_track_descriptions, R.array.Audio39311_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio39311_track_types, R.array.Audio39311_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio39311_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad view
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the default display's rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    // -1 uses the toolbar theme's color
    private void applyThemeColors(int overrideColor) {
        // Primary comes from the override, or from the toolbar theme when it resolves. Secondary
        // starts equal to primary and is then derived from the theme and the primary color. Play,
        // pause, previous, next, the title and both time labels take primary, and the shuffle and
        // repeat indicators take secondary.
        if (overrideColor == -1) {
            final int tDefId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (tDefId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tDefId));
            }
        }
        else {
            primaryColor = overrideColor;
        }

        secondaryColor = primaryColor;

        final int themeId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId2 != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId2), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView)findViewById(R.id.track_title);

        if (track_title != null) {
            track_title.setTextColor(primaryColor);
        }

        TextView time_current = (TextView)findViewById(R.id.time_current);

        if (time_current != null) {
            time_current.setTextColor(primaryColor);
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

        TextView time_total = (TextView)findViewById(R.id.time_total);

        if (time_total != null) {
            time_total.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls background as it is. The theme color is always passed
     * on, where -1 means the toolbar theme's color.
     */
    @Override
    protected final void applyColors(int newControlsBackgroundColor, int newThemeColor) {
        if (newControlsBackgroundColor != -1) {
            controlsBackgroundColor = newControlsBackgroundColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // apply theme colors
        applyThemeColors(newThemeColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Binds the player with a START action intent unless a bind is already held or pending, and
     * registers the three receivers that are not yet registered. It then syncs the controls, which
     * show the no-track state until the connection callback syncs them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // initialize preferences based on last saved settings
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to the player service
        if (! playbackServiceBound && ! bindingRequested) {
            bindingRequested = true;
            Intent audioServiceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // map audio service receiver to the player's broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filterAudioService = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filterAudioService.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudioService.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filterAudioService.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filterAudioService.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filterAudioService.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filterAudioService);
            }
        }

        // register to receive results from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filterSetRingtone = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filterSetRingtone.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filterSetRingtone);
            }
        }

        // register to receive results from the PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filterPlaylistManager = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistManager.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistManager.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistManager.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistManager.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.broadcast.ERROR");
            filterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filterPlaylistManager);
            }
        }

        updatePlaybackUi();
    }

    /**
     * For expandable lists only, refreshes ads and requests the playlist again according to the
     * manager's status: EXPANDED re-expands, and SAVED reloads with the 86400000 maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus curStatus = Audio39311_PlaylistManager.getStatus(this);

            if (curStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (curStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds the player and unregisters the receivers. The cached title
     * view and seek bar are dropped, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && ! Audio39311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playbackServiceBound) {
            unbindService(playbackConnection);
            playbackServiceBound = false;
            bindingRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a pending info fetch and drops the service reference, so late callbacks see no
     * service; the blink timer is stopped so it no longer toggles the time view.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * The keys match those read in onCreate. The description's scroll offset is taken from the
     * dialog only while it is showing; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastInvalidTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // put the scroll position in the track info, if it's showing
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Set in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;
}
