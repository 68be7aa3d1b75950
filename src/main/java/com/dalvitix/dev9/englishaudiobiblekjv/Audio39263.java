/*
 * Runs an Android screen that plays one fixed audio playlist through a bound AudioService. It
 * shows the tracks in a RecyclerView above a control bar with play/pause, previous/next, a seek
 * bar, elapsed and total time, and shuffle and repeat toggles, and each track has a context menu
 * of further actions. The playlist is either built straight from resource arrays or loaded and
 * expanded by Audio39263_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback changes arrive from the service as local broadcasts in
 * AudioServiceReceiver and drive the controls. onStart binds and registers, and onStop unbinds,
 * unregisters and saves. Shuffle and repeat choices persist in shared preferences, track-info
 * dialogs are filled by background lookups, and ringtone requests pass through permission steps
 * before reaching SetRingtoneService.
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

public class Audio39263 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares it; isHelperEnabled asks it with the
     * argument "none" whether the inherited helper is on.
     */
    private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so broadcasts are only handled while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Filled from the binder in playerConnection.onServiceConnected and cleared only in onDestroy.
     * Binding is asynchronous, so it is null for a while after onStart and every use checks for
     * that. onStop unbinds but keeps this reference, which is why playTrack can see a service
     * object while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions fall
     * back to sending intents to AudioCacheService, and CacheSyncTask does no work.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private MetadataLoader pendingTrackLoader;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the result of a playlist manager load or expand.
     */
    private Playlist playlist;
    /**
     * Passed to ListNames.getName to build fallback share text when nothing better describes the
     * track.
     */
    int activeTrackIndex = -1;
    /**
     * Set to true when a configuration-change instance is retained and back to false in every
     * onPause.
     */
    private boolean retainingInstance;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * The trackInfo fields hold the text that onPrepareDialog writes into the track-info dialog.
     * They are saved in onSaveInstanceState so the dialog can be refilled after recreation, and
     * they are package-visible so the static helper classes at the end can write them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; captured at save time and re-applied by a posted
     * scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The inflated content of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track whose info is being looked up. It is parcelled under "GettingTrackInfo", and if it
     * is present on re-creation onCreate asks for a playlist load with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. Cancelling the progress dialog or destroying the activity cancels it,
     * and every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned no info. Marked volatile so a write made
     * on one thread is seen by isUnseenHtml reading on another.
     */
    volatile String lastBadHtml;

    private int controlsBackgroundColor;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be replaced or blanked.
     * It is saved with instance state.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Together with pendingPermissionTrack this carries a ringtone request across the rationale
     * dialog, the permission callback and the settings-screen result. It holds one of the
     * PERMISSION_ sound codes and the track index, and -1 in both means nothing is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * One Toast is created lazily and reused, so each message from showToast updates the same
     * toast object instead of building a new one.
     */
    private Toast toast = null;

    /**
     * Context-menu group ids. Every entry's item id is the track index, so onContextItemSelected
     * reads the group to pick the action and the item id to pick the track.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Further group ids that onContextItemSelected handles for downloading, playing, pausing,
     * stopping, resetting progress and deleting the cached copy of a track.
     */
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY_STREAM = 14;
    private static final int ACTION_PLAY_DOWNLOADED = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET_POSITION = 18;
    private static final int ACTION_DELETE_CACHED_COPY = 19;
    /**
     * Ids for the managed dialogs. The static helper classes near the end pass the same numbers, 2
     * and 3, to showDialog and removeDialog directly.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Codes 1 to 3 serve both as pendingPermissionType values and as request codes for
     * requestPermissions, and onRequestPermissionsResult maps them back to the ringtone,
     * notification and alarm types. Code 50 is the startActivityForResult code for the system
     * write-settings screen.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Initial tint colours for the controls. applyToolbarColors replaces both at the end of
     * onCreate and again whenever applyColors is called.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * raised as soon as a bind is requested, so onStart does not ask again while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the optional context-menu entries. The three sound options start off, so
     * onCreateItemContextMenu adds only track info and share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every BlinkTimer tick to alternate the elapsed-time label between visible and
     * hidden.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch dialogs and
     * views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once both the
     * service and the playlist exist, then reset to -1 so it fires only once.
     */
    private int autoPlayTrack = -1;

    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service and the playlist are both ready. The same
     * one-shot reset applies as for autoPlayTrack.
     */
    private boolean pendingAutoStart;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists, then runs any
     * pending autoplay. Doing this here rather than in onCreate covers the case where the playlist
     * is built before the asynchronous bind completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            // The binder carries a reference to the service, and serviceRef.get() can yield null.
            // That is why the steps below check audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed from the service's current state before the playlists are
            // reconciled, so a resumed screen shows position and title at once.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A session already paused when the screen binds gets the same blinking
                // elapsed-time display that a Paused broadcast would start.
                BlinkTimer timer = timeBlinker;
                if (timer != null) {
                    timer.start();
                }
            }
            Playlist servicePlaylist;

            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds the same playlist, the activity adopts the service's
                    // instance, so both share one current index and order. The adapter is pointed
                    // at it so row highlighting follows playback.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent takes precedence over
                // pendingAutoStart. Both flags are cleared so a later reconnect does not replay.
                // For example, AutoPlayTrack 4 leads to playTrack(4) and then autoPlayTrack
                // becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }

            // The icons are redrawn from the stored preferences, because getShuffleMode and
            // getRepeatMode read those first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it switches the service to the "audio_cache.dat"
     * file, then calls mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            Audio39263.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio39263.this.cacheServiceBound = true;
            Audio39263.this.audioCacheService.changeFile("audio_cache.dat");
            Audio39263.this.audioCacheService.mergeAndDelete("Audio39263_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio39263.this.cacheServiceBound = false;
            Audio39263.this.pendingTrackLoader = null;
        }
    };

    /**
     * Each tick toggles currentTimeView between visible and invisible. The timer is started on
     * pause and stopped by resetTimeBlink and onDestroy, and ticks before the view has been looked
     * up do nothing.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    //region BroadcastReceivers and Services

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns playback broadcasts into control updates. Every action is ignored unless the
         * service is playing this activity's playlist, so another screen's session never changes
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String state;
            RecyclerView.Adapter adapter;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // bar and elapsed time, so the previous track's position does not linger while
                    // loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked only when it is not already the no_track text, so
                        // that placeholder message stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh reads the new duration and starts the one-second
                        // progressUpdater chain.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        BlinkTimer timer = timeBlinker;
                        if (timer != null) {
                            timer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn on every state change so the playing, paused or stopped marking
                // on each track follows the service.
                adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position goes to the bar, and through TimeFormatter to the elapsed
                // label. Nothing happens while the seek bar has not been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped and a
                // real title is shown, the title is blanked instead of showing stale text.
                if (state == null || state.length() == 0) {
                    state = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    state = "";
                }

                setTrackTitle(state);
            } else if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                    state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                    if (state != null) {
                        setTrackTitle(state);
                    }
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
                if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded playlist, no loaded playlist, an expanded
     * playlist, a save, or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean audioInitFlag;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String statusName;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. The service receives the new list
                // only when it has none or holds the same playlist as the old one, so a different
                // playlist playing in the service is left alone.
                audioInitFlag = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the swap and copied onto the loaded list, so
                // the user's saved choice wins over whatever modes the loaded data carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist playlist = Audio39263_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio39263.this.playlist = playlist;
                    Audio39263.this.playlist.repeatMode = repeatMode;
                    Audio39263.this.playlist.shuffleMode = shuffleMode;
                    // The service's selection and state are carried over first, then the adapter
                    // is refreshed, so rows show the right current track at once.
                    applyLoadedPlaylist(Audio39263.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back through the manager, refreshing the
                    // stored copy.
                    savePlaylist();
                    if (audioInitFlag) {
                        audioService.setPlaylist(Audio39263.this.playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();
                    BlinkTimer timer;

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        timer = timeBlinker;
                        if (timer != null) {
                            timer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt by expansion; its result
                // arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a load, but without a save, since expandPlaylist
                // already asked the manager to save after expanding. The refresh animation stops
                // whether or not a playlist came back.
                audioInitFlag = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist playlist = Audio39263_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio39263.this.playlist = playlist;
                    Audio39263.this.playlist.repeatMode = repeatMode;
                    Audio39263.this.playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio39263.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioInitFlag) {
                        audioService.setPlaylist(Audio39263.this.playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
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
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each tracked cache entry with the files on disk and with the
     * service's playback. It returns a Boolean telling whether any entry changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * every step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39263 activity;

        @Override
        protected final void onPostExecute(Object object) {
            final Boolean isChanged = (Boolean) object;
            // Nothing is redrawn after cancellation, and the cast Boolean is unboxed for the test.
            if (!isCancelled() && isChanged) {
                if (this.activity.recycler != null) {
                    final RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            boolean autoDelete;
            boolean autoDownload;
            boolean isPlayingThisPlaylist;

            // The pass needs both a playlist and the cache service. Otherwise changed stays false
            // and the list is not redrawn.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // autoDelete holds CacheSettings.isCacheEnabled(), and the cached flag below is
                // kept only while it is true and the file exists.
                autoDelete = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentTrack;
                String path;
                CacheItem item;
                if (this.activity.audioService != null) {
                    // The current track counts only when the service plays this playlist.
                    // Otherwise AudioItem.empty() is compared against, so playing-state updates
                    // are skipped.
                    isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    changed = false;
                    // The count is read once, and the loop checks isCancelled on every pass so a
                    // cancel from onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            path = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            CacheItem.CacheState currentState;
                            if (this.activity.audioCacheService.isTracked(path)) {
                                item = this.activity.audioCacheService.getCacheItem(path);
                                // An entry flagged as cached loses the flag unless autoDelete is
                                // on and its file still exists. For example, with autoDelete false
                                // the flag is always cleared and changed becomes true.
                                if (item.cached) {
                                    if (!(autoDelete && this.activity.hasLocalFile(item.fileName))) {
                                        this.activity.audioCacheService.setFlag(path, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && this.activity.hasLocalFile(item.fileName)) {
                                        this.activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                currentState = item.state;
                                // With auto-download on, queued entries start downloading, but
                                // only for downloadable tracks that are not live streams.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the entry unchanged.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no playing state to mirror, so only the
                    // cached-flag and downloaded-file steps above are repeated for each tracked
                    // entry.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        currentTrack = this.activity.playlist.getItem(i);
                        if (currentTrack != null) {
                            path = currentTrack.uri;
                            if (!this.activity.audioCacheService.isTracked(path)) {
                                continue;
                            }

                            item = this.activity.audioCacheService.getCacheItem(path);
                            if (item.cached) {
                                if (autoDelete && this.activity.hasLocalFile(item.fileName)) {
                                    continue;
                                }

                                this.activity.audioCacheService.setFlag(path, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (autoDelete && this.activity.hasLocalFile(item.fileName)) {
                                    this.activity.audioCacheService.setFlag(path, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }
    }

    //endregion

    private static String eventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An empty playlist with the same
     * path, owner and current modes is made the manager's current playlist, then an EXPAND request
     * naming the file, title, description and type arrays is sent with SAVE_AFTER_EXPANDING set.
     * The result returns through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent plMgrService = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio39263_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Audio39263/playlist_341749_214224_39263";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Playlist p = pb.build();
        // The manager is given the playlist through this static setter before the intent is sent,
        // so the request has a playlist to expand.
        Audio39263_PlaylistManager.setCurrentPlaylist(p);
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39263_track_files);
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39263_track_titles);
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39263_track_descriptions);
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39263_track_types);
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39263_playlist.json");
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plMgrService);
        // The refresh action spins until PLAYLIST_EXPANDED or an expanding error stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first use, or points the existing one at the current playlist.
     * It then scrolls to the row saved by savePlaybackState and runs any pending autoplay once the
     * service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39263));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row index saved by savePlaybackState in the activity's own preferences; it is 0 when
            // nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean shouldPlay;
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is idle, or is paused on some other
                // playlist. For example, a service paused on this playlist keeps its paused track,
                // while one paused elsewhere is taken over.
                shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisList);
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is used up even when playback is not started, so it
                // never fires later.
                autoPlayTrack = -1;
            } else if (pendingAutoStart) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                shouldPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisList);
                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoStart = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventPrefix();
        getString(R.string.Audio39263_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39263");
    }

    /**
     * Selects the track, hands the playlist to the service and sends a play intent carrying
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that index or no service has
     * ever been bound.
     */
    private void playTrack(final int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
        AudioItem ai = pa != null ? (AudioItem) pa.getItem(trackNum) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent sintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            sintent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackNum);
            startService(sintent);
            // The title view is dropped so the next setTrackTitle looks it up afresh.
            trackTitleView = null;
            // After onStop unbinds, audioService still points at the service, so the connection is
            // requested again here. Otherwise the controls are refreshed straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(sintent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the icon, stores the mode
     * under "REPEAT_MODE" with a synchronous commit, and shows the message when it is not empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeat.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist and stores it
     * under "PLAYLIST_MODE". Choosing SEQUENTIAL only sets the mode; it does not restore the
     * original order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle, String message) {
        final Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        final Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the activity's
                // freshly shuffled one, or when there is no activity playlist.
                if (currentPlaylist == null || !p.hasSameOrder(currentPlaylist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffle.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference takes precedence and defaults to OFF when nothing is stored. valueOf
     * throws if the stored text is not a RepeatMode name. The playlist and service fallbacks are
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            repeat = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode. SEQUENTIAL is the default, and an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            shuffle = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity's own preferences. With no fully visible row, -1 becomes 0. For example, if row
     * 7 is the first complete row, listIndex 7 is what refreshPlaylistAdapter scrolls back to.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        final int realIndex = index == -1 ? 0 : index;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", realIndex);
                if (playlist != null) {
                    e.putString("playerState", playlist.playbackState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private one used for scroll position.
     * The shuffle and repeat modes live here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when a service is known, this screen has a playlist, and the service's playlist is
     * the same one. Most control updates and seek requests depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each setter looks its view up lazily, because onStop clears some cached views and the
     * controls come from an inflated stub.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no view is found, because other methods compare
        // statusText with the no_track string.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blink and forces the label visible, so it is never left hidden halfway through a
     * blink. Nothing happens before the label has been looked up.
     */
    private void resetTimeBlink() {
        if (timeBlinker == null || currentTimeView == null) {
            return;
        }
        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Publishes the current playlist to the manager through its static setter, then asks it to
     * write the playlist to "Audio39263_playlist.json".
     */
    private void savePlaylist() {
        Intent plMgrService = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.action.SAVE",
                null, this, Audio39263_PlaylistManager.class);
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39263_playlist.json");
        Audio39263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plMgrService);
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age. onCreate passes
     * 0 when a track-info dialog is being restored and DateUtils.DAY_IN_MILLIS otherwise. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent plMgrService = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.action.LOAD",
                null, this, Audio39263_PlaylistManager.class);
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39263_playlist.json");
        plMgrService.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plMgrService);
    }

    /**
     * Carries the service's selection and playback state over to a newly loaded playlist p and
     * hands p to the service. It does nothing without a service, and it skips the hand-over when
     * the service holds an unrelated playlist.
     */
    private void applyLoadedPlaylist(Playlist p) {
        if (audioService == null || p == null) {
            return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.sync();
            // The receiver has already set playlist to p, so this compares the service's list with
            // the new one. Index mapping is needed only when they differ.
            if (!audioServicePlaylist.matches(playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(p)) {
                    return;
                }
                int oldSelectedItem = audioServicePlaylist.getCurrentIndex();
                int newSelectedItem = -1;
                // The service's index is kept when it still points at the service's current item.
                // Otherwise that item is searched for in p, first by item and then by URI. For
                // example, a track at index 3 in the old order that now sits at 5 in p becomes
                // index 5.
                if (oldSelectedItem == -1
                        || !AudioItem.areSame(audioServicePlaylist.getItem(oldSelectedItem), audioService.getCurrentItem())) {
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        newSelectedItem = p.indexOf(ai);
                        if (newSelectedItem == -1) {
                            newSelectedItem = p.indexOfUri(ai.uri);
                        }
                    }
                } else {
                    newSelectedItem = oldSelectedItem;
                }
                // An index of -1 or one out of range leaves p's own current index untouched.
                if (p.isValidIndex(newSelectedItem)) {
                    p.setCurrentIndex(newSelectedItem);
                }
            }
            p.playbackState = audioService.getState();
        }
        audioService.setPlaylist(p);
        audioService.retryCount = 0;
    }

    /**
     * Spins the refresh action through expandActionView. Before the options menu exists, only the
     * request is remembered.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up anew every time, and
     * the method gives up if the layout has none. When the service plays another list, or none,
     * everything shows zero and no_track. Otherwise the bar gets the duration as its maximum and
     * the current position, and a new listener forwards drags as seeks.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter a = recycler.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);
            // The service's now-playing text replaces the title only when no title view is cached
            // yet or the no_track text is showing, so a title already on screen is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 is shown as zero on both the bar and the label.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            max = audioService.getDuration();
            if (max != -1) {
                setTotalTimeText(TimeFormatter.format(max));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Starts the one-second progress chain, which keeps reposting itself while the
                // service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so setProgress calls from broadcasts and the progress
                // updater never feed back into the service. Dragging while another playlist plays
                // just moves the label.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Polls the service once a second while it plays, updating the bar and the elapsed label. The
     * chain ends on the first tick that finds playback not running or no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int partway = audioService.getPosition();
                if (partway != -1) {
                    seekBar.setProgress(partway);
                    setCurrentTimeText(TimeFormatter.format(partway));
                } else {
                    seekBar.setProgress(partway);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the service is playing this playlist; exactly one of
        // play and pause is visible.
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the plain shuffle drawable in the secondary colour. SHUFFLE
     * only switches the tint to the accent colour and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton imgv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgv != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in the
     * accent colour. OFF and unknown modes show the repeat drawable in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView imgv = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgv != null) {
            switch (repeat) {
                case ONE_TRACK:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are dropped. Otherwise the shared toast is created once with empty
     * text and reused.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Callers pass a cache item's fileName. The cache service maps it to a path, and the result is
     * true only when that file exists; it is false whenever the cache service is unbound or the
     * name is empty.
     */
    private boolean hasLocalFile(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && (new File(audioCacheService.getFilePath(fromUri))).exists();
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39263_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adGate.isEnabled(this, "none");
    }

    /**
     * Builds the screen: the control bar is inflated from its stub, the buttons and list are wired
     * up, saved dialog and refresh state is restored, and autoplay is read from the intent. The
     * playlist then comes from a running manager job, a manager load, or directly from the
     * resource arrays. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39263_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView;
            stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control routes clicks to onClick, which tells them apart by view id.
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        boolean gettingTrackInfoFromSavedInstance = false;
        // Restores the track-info dialog contents, the last title text and the refresh-menu flags
        // so a rotated screen looks the same.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfoFromSavedInstance = (pendingTrackItem != null);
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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent i = getIntent();
        // Autoplay is read only on a fresh start, so recreating the screen after rotation does not
        // restart playback.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart = false;
        // When the manager is already loading or expanding, for example after rotation, no second
        // request is made. Its result arrives through the receiver registered in onStart, and only
        // the refresh animation is restored.
        boolean started = Audio39263_PlaylistManager.isLoadingOrExpanding(this);
        if (!started) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39263_track_types, R.array.Audio39263_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist comes from the manager's saved file. A restored
                // track-info dialog demands maximum age 0; otherwise a one-day maximum age is
                // passed.
                loadPlaylist((showingTrackInfo || gettingTrackInfoFromSavedInstance) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown straight away.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Audio39263/playlist_341749_214224_39263";
                pb = pb.addTracks(this, R.array.Audio39263_track_files, R.array.Audio39263_track_titles,
                        R.array.Audio39263_track_descriptions, R.array.Audio39263_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39263_track_types, R.array.Audio39263_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39263_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // An argument of -1 makes applyToolbarColors derive the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * -1 means no colour was supplied, so the control bar background keeps its current colour.
     */
    @Override
    protected final void applyColors(final int contentPrimaryColor, final int contentAccentColor) {
        if (contentPrimaryColor != -1) {
            controlsBackgroundColor = contentPrimaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(contentAccentColor);
    }

    /**
     * Picks the accent from the argument or from the toolbar theme's primary colour, and derives
     * the secondary colour from the theme with the accent as fallback. It then tints every
     * control: accent for buttons and times, secondary for the shuffle and repeat icons. With -1
     * and no toolbar theme, both colours end up equal to the previous accent.
     */
    private void applyToolbarColors(int contentAccentColor) {
        if (contentAccentColor != -1) {
            accentColor = contentAccentColor;
        } else {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imgv = (ImageView) findViewById(R.id.play);
        if (imgv != null) {
            imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView) findViewById(R.id.pause);
        if (imgv != null) {
            imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        imgv = (ImageView) findViewById(R.id.prev);
        if (imgv != null) {
            imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView) findViewById(R.id.next);
        if (imgv != null) {
            imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgv != null) {
            imgv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgv != null) {
            imgv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Binds to AudioService unless a binding exists or is pending, registers the three receivers
     * once, and refreshes the controls. Broadcasts sent while the activity was stopped are missed,
     * so this refresh is what catches up with playback changes made in the meantime.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so repeated
        // starts do not request a second connection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent sintent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            sintent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(sintent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistMgrFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistMgrFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistMgrFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistMgrFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistMgrFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.broadcast.ERROR");
            playlistMgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistMgrFilter);
            }
        }
        // The controls show their stopped look until the asynchronous bind completes and
        // onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    /**
     * Only expandable playlists re-sync on return. A manager status of EXPANDED triggers a fresh
     * expansion and SAVED a reload with a one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pls = Audio39263_PlaylistManager.getStatus(this);
            if (pls == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pls == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Scroll row, playback state and current index are written every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers, drops cached views and stops the refresh
     * animation. audioService itself is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio39263_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags drop together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // These views are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The info lookup is cancelled, references are dropped and the blinker stopped before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents and the flags onCreate needs. The scroll offset is read
     * from the live dialog only while it shows; otherwise the key is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share entry stays as an always-visible action or is removed. The refresh entry is kept
     * only when needRefreshAction is set, and an animation request made earlier is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked. For
     * example, SHUFFLE checks shuffle_mode_on, and ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subItem;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                item = subItem.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = subItem.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Refresh saves the scroll state and rebuilds the playlist through expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventPrefix();
                getString(R.string.Audio39263_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39263");
                Analytics.trackEvent("Audio", "Refresh", null);
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Shuffle changes are made, then still passed to the superclass for its own handling.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            // Repeat entries are consumed only when a playlist exists; otherwise the superclass
            // gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.share:
                String shareText = "";
                // The share text comes from the service's current track when one is loaded:
                // "listening to" plus its title unless that is the no_track text, then its URI
                // when the item is remote. For example, title T and remote URI U give the
                // listening_to text for T followed by " U".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to,
                                    trackTitle);
                        }
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (ai.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += ai.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // With nothing to describe, the fallback names ListNames entry activeTrackIndex.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ListNames.getName(this, activeTrackIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every entry carries the track index as its item id and an action as its group. An invalid
     * index adds nothing, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int info) {
        AudioItem ai;
        if (playlist != null && playlist.isValidIndex(info)) {
            ai = playlist.getItem(info);
        } else {
            return;
        }
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(GROUP_TRACK_INFO, info, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, info, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, info, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(GROUP_ALARM_SOUND, info, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(GROUP_SHARE, info, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 means no track, so the superclass handles it; otherwise the group picks the
     * action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int info = item.getItemId();
        if (info == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Below Android M no settings permission is needed. From M on, the system
                    // write-settings screen must grant access before the storage check runs.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_RINGTONE, info);
                    } else {
                        ensureWriteSettingsPermission(PERMISSION_RINGTONE, info);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_NOTIFICATION_SOUND, info);
                    } else {
                        ensureWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, info);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_ALARM_SOUND, info);
                    } else {
                        ensureWriteSettingsPermission(PERMISSION_ALARM_SOUND, info);
                    }
                }
                break;
            // Builds a plain-text send intent from describeTrack, with a toast instead when the
            // row or the playlist is missing.
            case GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(info);
                        if (ai != null) {
                            String shareText = describeTrack(ai);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ListNames.getName(this, activeTrackIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    (R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Only the item is recorded here; showing the progress dialog makes onPrepareDialog
            // start the actual lookup.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(info);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingTrackItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a track and then plays it. A PendingIntent for a PLAY intent naming this
            // playlist and track is fired by the cache service when the download succeeds. Live
            // streams and non-downloadable items are skipped.
            case ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(info);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // intents aimed at the same service are not merged into one.
                            int intentRequestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = ai.title;
                            Intent onSuccessIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                    null, this, AudioService.class);
                            onSuccessIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", info);
                            onSuccessIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                onSuccessIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", pl.id);
                            }
                            onSuccessIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39263_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                onSuccessIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                            }
                            // A load request for the saved playlist file travels inside the play
                            // intent as a further PendingIntent under PLAYLIST_LOAD_INTENT.
                            Intent onErrorIntent = Audio39263_PlaylistManager.createLoadIntent(this, "Audio39263_playlist.json");
                            onSuccessIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), onErrorIntent, 0));
                            PendingIntent onSuccess = PendingIntent.getService(this,
                                    intentRequestCode,
                                    onSuccessIntent, 0);
                            if (onSuccess != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(ai.uri, false, true, onSuccess);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", onSuccess);
                                    startService(downloadIntent);
                                }
                                eventPrefix();
                                getString(R.string.Audio39263_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39263");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case ACTION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(info);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // Same fallback as above, with AUTOPLAY false, so the download does
                            // not start playback.
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case ACTION_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(info);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            case ACTION_PLAY_STREAM:
                playTrack(info);
                eventPrefix();
                getString(R.string.Audio39263_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39263");
                break;
            case ACTION_PLAY_DOWNLOADED:
                playTrack(info);
                eventPrefix();
                getString(R.string.Audio39263_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39263");
                break;
            // Pause and stop apply only when the chosen row is the service's current track in this
            // playlist.
            case ACTION_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(info)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case ACTION_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(info)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The current track seeks to 0 and its saved progress is zeroed; any other track only
            // has its saved progress zeroed. Rows are redrawn when either happened.
            case ACTION_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean refreshUi = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(info)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(info), 0);
                        }
                        refreshUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(info), 0);
                        refreshUi = true;
                    }
                    if (refreshUi) {
                        RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ACTION_DELETE_CACHED_COPY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(info);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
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
     * Records the pending request. Without storage permission it shows a rationale or asks the
     * system, using the sound code as request code, so onRequestPermissionsResult finishes the
     * job. With permission, PERMISSION_RINGTONE, PERMISSION_NOTIFICATION_SOUND and
     * PERMISSION_ALARM_SOUND map to the RingtoneManager types at once and the pending state is
     * cleared.
     */
    private void ensureStoragePermission(final int ringtoneType, final int info) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = info;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the pending field, which
                                        // still holds ringtoneType while the dialog is open.
                                        ActivityCompat.requestPermissions(Audio39263.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface di) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case PERMISSION_RINGTONE:
                    setRingtoneFromTrack(info, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(info, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND:
                    setRingtoneFromTrack(info, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by button; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener clickListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 map to the three RingtoneManager types, and the stored track is used
     * only when the first result is a grant. The pending pair is cleared afterwards in every case,
     * so each request is answered once.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The answer
     * returns to onActivityResult under PERMISSION_WRITE_SETTINGS, while declining or cancelling
     * clears the pending request.
     */
    private void ensureWriteSettingsPermission(int ringtoneType, int info) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = info;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:"
                                        + "com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(i, PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface di) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Below Android M writing system settings needs no grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Finishes a stream lookup. The fields are filled and the info dialog shown in a runnable
     * posted to the main-thread handler. The analytics label depends on isUnseenHtml; the callback
     * has already recorded an empty result in lastBadHtml, so such lookups get the second label.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo si) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (si == null || si == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is added below the track title after a blank
                        // line. For example, track "A" and song "B" give "A", an empty line, then
                        // "B".
                        if (si.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + eol + eol + si.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        StringBuilder statusInfo = new StringBuilder();
                        // Status 0 is shown as offline and any other value as online, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        statusInfo.append(getString((si.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners, si.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners, si.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate, si.bitrate));
                        trackInfoShoutcast = statusInfo.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (isUnseenHtml(track.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last stream whose lookup came back empty; null
     * gives false.
     */
    private boolean isUnseenHtml(String html) {
        return (html == null) ? false : !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and prepared on every showing. removeDialog drops
     * the instance, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog d = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        // Clearing the flag keeps onSaveInstanceState from recording an open info
                        // dialog after it is closed.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                d = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the running lookup and
                        // forgets the item, so a late result cannot open the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Fills the info dialog from the trackInfo fields. The title falls back to track_has_no_title,
     * and the artist, album, year, stream-info and description sections each hide heading, divider
     * and text together when their field is empty. For the progress dialog it starts the lookup
     * that suits the track type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        TextView tv = null;
        View v = null;
        final ScrollView sv;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the saved offset is applied after the new text is laid
                                // out and the scroll view has its full content height.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem ai = pendingTrackItem;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        // A live stream whose last lookup gave no info is not fetched again. It
                        // goes straight to the dialog with empty stream info.
                        if (isUnseenHtml(ai.uri)) {
                            pendingTrackItem = ai;
                            // A null or empty result records this stream's URI in lastBadHtml
                            // before the dialog is shown.
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final ShoutcastInfo info) {
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        lastBadHtml = ai.uri;
                                    }
                                    showTrackInfo(ai, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            // trackInfoTask is set before execute so a cancel from the progress
                            // dialog can reach the task.
                            trackInfoTask = task;
                            task.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = ai;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(ai, ShoutcastInfo.empty());
                            }
                        };
                        // Assets are read through a file descriptor from the asset manager; other
                        // tracks are passed to FileInfoTask by URI.
                        if (ai.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new TrackInfoMetadataListener(this, ai));
                            trackInfoTask = task;
                            try {
                                String filePath = ai.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder joined to the URI, or the
                                // URI alone when there is no folder. For example, folder "audio"
                                // with "a.mp3" gives "audio/a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // A missing asset abandons the lookup. The title and description
                                // are shown alone through a posted call, after preparation has
                                // finished.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                Handler hp = handler;
                                if (hp != null) {
                                    hp.post(new TrackInfoFallbackRunnable(this, ai));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(new TrackInfoMetadataListener(this, ai));
                            trackInfoTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed on the next loop pass, with a toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorToast(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage step
     * with the recorded request, and a refusal drops the request.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid track, a track that is not
     * a live stream, and telephony when a ringtone is wanted. It then hands the item, the playlist
     * folder and the sound type to SetRingtoneService, and each failed check shows its own toast.
     */
    private void setRingtoneFromTrack(final int info, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(info)) {
                    ai = playlist.getItem(info);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            (R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * All callers shown pass one of the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName(final int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds the "listening to" text for one track. The locals hold the track's artist, album and
     * year, appended in that order inside brackets and separated by commas, with empty ones
     * skipped. A remote track adds its URI after a space. For example, title T, artist A and year
     * Y give "T (A, Y)".
     */
    private String describeTrack(final AudioItem track) {
        String trackSubject = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String bookChapter = track.artist;
                String verses = track.album;
                String pages = track.year;
                boolean hasBookChapter = bookChapter != null && bookChapter.length() > 0;
                boolean hasVerses = verses != null && verses.length() > 0;
                boolean hasPages = pages != null && pages.length() > 0;
                if (hasBookChapter || hasVerses || hasPages) {
                    String trackInfo = trackTitle + " (";
                    if (hasBookChapter) {
                        trackTitle = trackInfo + bookChapter;
                        if (hasVerses) {
                            trackTitle += ", " + verses;
                        }
                        if (hasPages) {
                            trackTitle += ", " + pages;
                        }
                        trackInfo = trackTitle;
                    } else if (hasVerses) {
                        trackTitle = trackInfo + verses;
                        if (hasPages) {
                            trackTitle += ", " + pages;
                        }
                        trackInfo = trackTitle;
                    } else if (hasPages) {
                        // With year alone the result is "T (Y)", the bracket being closed below.
                        trackInfo = trackInfo + pages;
                    }
                    trackTitle = trackInfo + ")";
                }
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackSubject = trackTitle + track.uri;
                } else {
                    trackSubject = trackTitle;
                }
            } else {
                // Without a title the URI alone is described, and with neither the listening_to
                // text gets an empty subject.
                trackTitle = track.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackSubject = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackSubject);
    }

    @Override
    public void onClick(final View v) {
        // A null view gives id 0 only so the expression is defined; the next branch returns before
        // it is used.
        final int viewNum = v == null ? 0 : v.getId();
        if (v == null) {
            return;
        } else if (viewNum == R.id.play) {
            // Play hands the playlist to the service and resumes at the playlist's current index,
            // or 0 without a playlist. Unlike playTrack it does not rebind.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent sintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                sintent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                sintent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(sintent);
                eventPrefix();
                getString(R.string.Audio39263_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39263");
            }
        } else if (viewNum == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewNum == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewNum == R.id.prev) {
            // When the service plays this list, it moves the track itself. Otherwise only the
            // playlist's selection moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recycler.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewNum == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recycler.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewNum == R.id.indicator_shuffle) {
            // Each tap toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a
            // toast.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            int msgId;
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                msgId = R.string.audio_shuffle_is_on;
                shuffle = Playlist.ShuffleMode.SHUFFLE;
            } else {
                msgId = R.string.audio_shuffle_is_off;
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(shuffle, getString(msgId));
        } else if (viewNum == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a matching
            // toast.
            Playlist.RepeatMode repeat = getRepeatMode();
            int msgId;
            switch (repeat) {
                case OFF:
                    msgId = R.string.repeating_current_song;
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    break;
                case ONE_TRACK:
                    msgId = R.string.repeating_all_songs;
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                case ALL_TRACKS:
                    msgId = R.string.repeat_is_off;
                    repeat = Playlist.RepeatMode.OFF;
                    break;
                default:
                    return;
            }
            setRepeatMode(repeat, getString(msgId));
        }
    }

    /**
     * Completes an asset or file lookup. Artist, album and year are copied from the metadata, the
     * fields used by DIALOG_TRACK_INFO are reset, and that dialog is shown in place of the
     * progress dialog. It holds the activity and item it was built with.
     */
    static final class TrackInfoMetadataListener implements MetadataListener {
        final Audio39263 activity;
        final AudioItem item;

        TrackInfoMetadataListener(Audio39263 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // Dialog 3 is dismissed and the finished request cleared before dialog 2 opens. Null
            // metadata shows blank artist, album and year.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;

            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackItem = null;
            activity.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when the asset cannot be opened. It fills the info fields with just the title and
     * description and shows dialog 2 in place of the progress dialog.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio39263 activity;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio39263 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when the progress dialog was prepared without a pending item. It removes that dialog
     * and reports the failure with a long toast.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audio39263 activity;

        TrackInfoErrorToast(Audio39263 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
