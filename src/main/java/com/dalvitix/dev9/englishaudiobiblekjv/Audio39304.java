/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the on-screen controls in step with
 * both. The playlist is built here from resource arrays or, when it is expandable, comes from
 * Audio39304_PlaylistManager, which loads, expands and saves it in the background and replies with
 * local broadcasts that PlaylistManagerReceiver applies. Service state reaches the controls
 * through the ServiceConnection callbacks, AudioServiceReceiver broadcasts and a one-second
 * progress poll; the receiver and updatePlayerUi first check isPlayingThisPlaylist. The binding
 * and the receivers last from onStart to onStop. Track info lookups and ringtone-style requests
 * run through managed dialogs and a permission flow whose pending request is held in fields until
 * its result arrives.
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
 * Serves as its own click and context-menu listener for PlaylistAdapter, which is why
 * refreshPlaylistAdapter passes this activity to the adapter three times.
 */
public class Audio39304 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Context menu group ids: the group picks the action in onContextItemSelected, and the entry's
     * item id carries the track index, so every action for every track can share one menu.
     */
    private static final int CONTEXT_MENU_GROUPID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUPID_CACHE = 11;
    private static final int CONTEXT_MENU_GROUPID_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUPID_DELETE = 19;
    private static final int CONTEXT_MENU_GROUPID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUPID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUPID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUPID_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_GROUPID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUPID_STOP = 17;
    private static final int CONTEXT_MENU_GROUPID_REWIND = 18;
    private static final int CONTEXT_MENU_GROUPID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUPID_TRACK_INFO = 6;
    /**
     * Holds the same text as the "StatusText" literal read in onCreate, so the saved title and the
     * restored title use one key.
     */
    private static final String NOW_PLAYING_TEXT_KEY = "StatusText";
    /**
     * Returned to onActivityResult when the system write-settings screen closes. It is separate
     * from the permission request codes 1 to 3 that onRequestPermissionsResult handles.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background of the music controls. applyColors sets it only when a background other than -1
     * is passed.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is saved under StatusText so the title survives
     * recreation, and it is compared with R.string.no_track to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache pass. onStop cancels and clears it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved with the instance state and restored by
     * a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. The lookup callbacks set them before
     * showDialog(2), and they are saved and restored across recreation; an empty or null value
     * hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the loading dialog (id 3) is up. onPrepareDialog(3)
     * starts its lookup, and it is saved so a recreated activity knows a lookup was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from any thread is visible to every other thread without locking.
     * isNewInfoUrl compares item URIs against it.
     */
    volatile String lastBadInfoUrl;
    /**
     * Whether the track list must be expanded by the playlist manager rather than built directly
     * from the resource arrays. It is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next chance to start playback begins at track 0. onCreate starts it as false,
     * and every use clears it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should start once the options menu exists; see
     * startRefreshAnimation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show its fields. The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingTask;
    /**
     * Passed to ListNames.getName only when share text ends up empty.
     */
    int currentIndex = -1;
    /**
     * Sound request waiting on a permission result (1 ringtone, 2 notification, 3 alarm) and the
     * track index it targets; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast.
     */
    private Toast statusToast = null;
    private SeekBar seekBar;
    /**
     * Tint for the main controls. applyThemeColors replaces this initial value when a toolbar
     * theme or overlay color is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound is true while the player service connection is live. bindingInProgress blocks a
     * second bind in onStart until onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Visibility the next blink tick does not apply: each tick shows the time when this is true,
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper, the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra; -1 means no auto-play request.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to AudioService. On connect it reconciles which side's playlist is used and
     * starts any requested auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's reference; the steps below check audioService
            // for null before using it.
            Audio39304.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio39304.this.serviceBound = true;
            // Controls are refreshed first, so they show the service state even when it plays
            // another playlist.
            Audio39304.this.updatePlayerUi();
            // A paused playback of this playlist makes the current time blink, as the Paused
            // broadcast would.
            if (Audio39304.this.audioService != null && Audio39304.this.isPlayingThisPlaylist() && Audio39304.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio39304.this.startBlinking();
            }
            if (Audio39304.this.playlist != null && Audio39304.this.audioService != null) {
                Playlist servicePlaylist = Audio39304.this.audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it. The activity adopts
                // the service's copy only when it is the same playlist, so the list shows the
                // service's current track and order.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio39304.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio39304.this.playlist = servicePlaylist;
                        // Every hand-over between activity and service here resets retryCount and
                        // turns auto-resume off.
                        Audio39304.this.audioService.retryCount = 0;
                        Audio39304.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio39304.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the activity's own.
                    Audio39304.this.audioService.setPlaylist(Audio39304.this.playlist);
                    Audio39304.this.audioService.retryCount = 0;
                    Audio39304.this.audioService.setAutoResume(false);
                }
                // An AutoPlayTrack index wins over shouldAutoPlay. Both are cleared after use, so
                // a later rebind does not start playback again.
                if (Audio39304.this.autoPlayTrackIndex >= 0) {
                    Audio39304.this.playTrack(Audio39304.this.autoPlayTrackIndex);
                    Audio39304.this.autoPlayTrackIndex = -1;
                    Audio39304.this.shouldAutoPlay = false;
                } else if (Audio39304.this.shouldAutoPlay) {
                    Audio39304.this.playTrack(0);
                    Audio39304.this.shouldAutoPlay = false;
                }
            }
            // Icons follow the modes stored in the player preferences, not the service's.
            Audio39304.this.updateShuffleIcon(Audio39304.this.getShuffleMode());
            Audio39304.this.updateRepeatIcon(Audio39304.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            Audio39304.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, used for download, cache and progress records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio39304.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio39304.this.cacheServiceBound = true;
            // The shared cache file name is set before mergeAndDelete is called with this
            // activity's own cache file name.
            Audio39304.this.audioCacheService.changeFile("audio_cache.dat");
            Audio39304.this.audioCacheService.mergeAndDelete("Audio39304_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio39304.this.cacheServiceBound = false;
            // Clears pendingTask along with the bound flag.
            Audio39304.this.pendingTask = null;
        }
    };
    /**
     * Toggles the current-time label on each tick. Starting from blinkVisible false, the first
     * tick hides the time, the second shows it, and so on until stopBlinking makes it visible
     * again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio39304.this.currentTimeView != null) {
                if (Audio39304.this.blinkVisible) {
                    Audio39304.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio39304.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio39304.this.blinkVisible = !Audio39304.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio39304.this.audioService != null && Audio39304.this.seekBar != null) {
                int seekPos = Audio39304.this.audioService.getPosition();
                // A position of -1 from the service means none is known; the label then reads
                // 0:00.
                if (seekPos != -1) {
                    Audio39304.this.seekBar.setProgress(seekPos);
                    Audio39304.this.setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    Audio39304.this.seekBar.setProgress(seekPos);
                    Audio39304.this.setCurrentTime("0:00");
                }
                // It re-posts itself after 1000 ms only while playing, so polling stops on pause
                // or stop; updatePlayerUi posts it again when playback is running.
                if (Audio39304.this.audioService.isPlaying()) {
                    Audio39304.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls only while the service plays this
     * activity's playlist; broadcasts about any other playlist change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio39304.this.isPlayingThisPlaylist()) {
                if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    // The broadcast carries the state as an enum name, parsed back with valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // A new track is starting: the title is taken from the service, pause is
                        // shown, blinking stops and the position returns to zero.
                        case Preparing:
                            if (Audio39304.this.audioService != null) {
                                Audio39304.this.setTrackTitle(Audio39304.this.audioService.getNowPlayingText());
                            }
                            Audio39304.this.setPlayPauseVisible(true);
                            Audio39304.this.stopBlinking();
                            if (Audio39304.this.seekBar != null) {
                                Audio39304.this.seekBar.setProgress(0);
                            }
                            Audio39304.this.setCurrentTime("0:00");
                            break;
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder, which then stays.
                        case Stopped:
                            Audio39304.this.resetSeekBar();
                            Audio39304.this.setPlayPauseVisible(false);
                            Audio39304.this.stopBlinking();
                            if (Audio39304.this.statusText != null && !Audio39304.this.statusText.equals(Audio39304.this.getString(R.string.no_track))) {
                                Audio39304.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing re-reads duration, position and title through
                            // updatePlayerUi, which also restarts the progress poll.
                            Audio39304.this.updatePlayerUi();
                            Audio39304.this.setPlayPauseVisible(true);
                            Audio39304.this.stopBlinking();
                            break;
                        case Paused:
                            // Paused shows the play button and blinks the frozen time.
                            Audio39304.this.setPlayPauseVisible(false);
                            Audio39304.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so rows can reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = Audio39304.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek position extras go straight to the bar; a missing extra reads as 0.
                    if (Audio39304.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                        Audio39304.this.seekBar.setProgress(seekPos);
                        Audio39304.this.setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Non-empty text that arrives while
                    // the service is stopped blanks the title unless the placeholder is showing,
                    // the same rule as the Stopped case.
                    if (text == null || text.length() == 0) {
                        text = Audio39304.this.getString(R.string.no_track);
                    } else if (Audio39304.this.audioService != null && Audio39304.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio39304.this.statusText != null && !Audio39304.this.statusText.equals(Audio39304.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio39304.this.setTrackTitle(text);
                } else if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED fails the condition above, so it changes nothing here; only
                    // ERROR reaches this point, and a null message leaves the title as it was.
                    String errorMsg = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Audio39304.this.setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Closes the loading dialog (id 3) when run.
     */
    final class AssetErrorRunnable implements Runnable {
        AudioItem item;

        AssetErrorRunnable(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void run() {
            Audio39304.this.removeDialog(3);
        }
    }

    /** Receives the tags read from a local or asset file. */
    final class MetadataCallback implements TrackInfoTask.Listener {
        AudioItem item;

        MetadataCallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public void onTrackInfo(ShoutcastInfo info) {
            Audio39304.this.loadTrackInfo(this.item, info);
        }
    }

    /** Receives the metadata of a live stream. */
    final class StreamInfoCallback implements TrackInfoTask.Listener {
        AudioItem item;

        StreamInfoCallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public void onTrackInfo(ShoutcastInfo info) {
            if (info == null) {
                // remember the address so it is not queried again
                Audio39304.this.lastBadInfoUrl = this.item.uri;
            }
            Audio39304.this.loadTrackInfo(this.item, info);
        }
    }

    /**
     * Closes the loading dialog (id 3) when run.
     */
    final class NoItemRunnable implements Runnable {
        @Override
        public final void run() {
            Audio39304.this.removeDialog(3);
        }
    }

    /**
     * Static listener holding explicit activity and item references. It sends stream lookup
     * results to loadTrackInfo and records some failures.
     */
    static final class TrackInfoDownloadListener implements TrackInfoTask.Listener {
        final Audio39304 audio;
        final AudioItem item;

        TrackInfoDownloadListener(Audio39304 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo downloadResult) {
            audio.loadTrackInfo(item, downloadResult);
        }

        @Override
        public final void onError(String error, int type) {
            // For error types -3 and -1 the error string is stored in lastBadInfoUrl. When it
            // equals an item's URI, isNewInfoUrl returns false and onPrepareDialog shows empty
            // stream info at once instead of starting another lookup.
            if (type == -3 || type == -1) {
                audio.lastBadInfoUrl = error;
            }
        }
    }

    /**
     * Receives tags read by AssetInfoTask or FileInfoTask and swaps the loading dialog for the
     * filled-in track info dialog.
     */
    static final class TrackInfoMetadataListener implements MetadataListener {
        final AudioItem item;
        final Audio39304 audio;

        TrackInfoMetadataListener(Audio39304 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // Dialog 3 is removed before dialog 2 is shown. The track info fields are filled first.
            audio.removeDialog(3);
            // The finished task is dropped so cancelling a later dialog does not touch it.
            audio.trackInfoTask = null;

            audio.trackInfoTitle = item.title;

            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                // Null metadata falls back to empty strings, so the dialog never receives null
                // artist, album or year.
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }

            // File tags carry no stream status, so that row is emptied and onPrepareDialog hides
            // it.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            // showingTrackInfo must be true before showDialog(2), because onPrepareDialog returns
            // without filling the view when it is false.
            audio.showingTrackInfo = true;

            // With no pending item, a recreated activity does not restart this lookup.
            audio.pendingTrackInfoItem = null;

            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows dialog 2 with only the item's title and
     * description, every tag row empty.
     */
    static final class TrackInfoFallback implements Runnable {
        final AudioItem item;
        final Audio39304 audio;

        TrackInfoFallback(Audio39304 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.pendingTrackInfoItem = null;

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;

            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when dialog 3 has no item to look up. It closes the loading dialog and reports the
     * failure in a long toast.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audio39304 audio;

        TrackInfoErrorToast(Audio39304 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that brings the AudioCacheService record of each playlist item in line with
     * the files on disk and with what AudioService is playing. It returns Boolean true when any
     * record changed, and only then does onPostExecute redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Activity whose playlist, audioService and audioCacheService the pass reads.
         */
        Audio39304 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                return new Boolean(changed);
            }
            // Read once per pass: whether files are kept cached and whether queued downloads
            // resume.
            boolean keepFilesCached = CacheSettings.isCacheEnabled();
            boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
            // With no player service, only cached flags and DOWNLOADED states are fixed, since
            // there is no playback to mirror.
            if (this.activity.audioService == null) {
                int count = this.activity.playlist.size();
                // isCancelled is checked before each item, so cancel(true) from onStop ends the
                // loop between items.
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = this.activity.playlist.getItem(index);
                    if (item != null) {
                        String fileName = item.uri;
                        if (this.activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);
                            // A record flagged cached is left alone only when caching is on and
                            // its file exists. Example: caching off with the file present gives
                            // setFlag(false) and changed becomes true.
                            if (cacheItem.cached) {
                                if (keepFilesCached && this.activity.isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setFlag(fileName, false);
                            } else {
                                // An unflagged record is examined only in state DOWNLOADED. With
                                // caching on and its file present it is flagged cached; otherwise
                                // it is reset to NONE, and either way changed is set.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFilesCached && this.activity.isFileCached(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setFlag(fileName, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
                return new Boolean(changed);
            }
            // When the service plays another playlist, AudioItem.empty() is the item compared
            // against, and containsAudioService is false, so the status updates for a current item
            // are skipped.
            boolean containsAudioService = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            AudioItem currentAudioItem = containsAudioService ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.activity.playlist.size();
            for (int index = 0; index < count && !isCancelled(); index++) {
                AudioItem item = this.activity.playlist.getItem(index);
                if (item != null) {
                    String fileName = item.uri;
                    boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                    if (this.activity.audioCacheService.isTracked(fileName)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);
                        // Same flag repair as the path without a service, except that a tracked
                        // item that passes goes on to the status checks below instead of skipping
                        // them.
                        if (cacheItem.cached) {
                            if (!keepFilesCached || !this.activity.isFileCached(cacheItem.fileName)) {
                                this.activity.audioCacheService.setFlag(fileName, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (keepFilesCached && this.activity.isFileCached(cacheItem.fileName)) {
                                this.activity.audioCacheService.setFlag(fileName, true);
                            } else {
                                this.activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, QUEUED items that are downloadable and not live
                        // streams are downloaded again. Otherwise a record in PLAYING or STREAMING
                        // that is not the service's current item is set to STOPPED.
                        if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                this.activity.audioCacheService.download(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!containsAudioService || !isCurrentAudioItem)) {
                            this.activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item's status follows the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused. In any other state nothing is written and
                    // changed is not set for it.
                    if (containsAudioService && isCurrentAudioItem) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                            }
                        } else {
                            if (!this.activity.audioService.isPaused()) {
                                continue;
                            }
                            this.activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled pass, an unchanged cache or a missing list skips the redraw.
            if (!isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies playlist manager broadcasts: a loaded or expanded playlist replaces the activity's,
     * a missing one triggers expansion, and failures stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean loadedCurrentIndex;
            boolean loadedCurrentIndex2;
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service is bound and either holds no playlist or holds this same
                // one. Only then is the service given the new playlist, so another playlist's
                // playback is not replaced and a null service is never used.
                if (Audio39304.this.audioService == null || (Audio39304.this.audioService.getPlaylist() != null && !Audio39304.this.audioService.getPlaylist().isSamePlaylist(Audio39304.this.playlist))) {
                    loadedCurrentIndex = false;
                } else {
                    loadedCurrentIndex = true;
                }
                // Modes are read before the swap, so the new playlist takes the user's current
                // repeat and shuffle settings instead of the ones it was saved with.
                Playlist.RepeatMode repeatMode = Audio39304.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39304.this.getShuffleMode();
                Playlist replacement = Audio39304_PlaylistManager.getCurrentPlaylist();
                if (replacement != null) {
                    Audio39304.this.playlist = replacement;
                    Audio39304.this.playlist.repeatMode = repeatMode;
                    Audio39304.this.playlist.shuffleMode = shuffleMode;
                    // Syncing before the adapter refresh gives the new playlist the service's
                    // current track, so the list draws the right selection.
                    Audio39304.this.syncPlaylistWithService(Audio39304.this.playlist);
                    Audio39304.this.refreshPlaylistAdapter();
                    Audio39304.this.updateShuffleIcon(Audio39304.this.getShuffleMode());
                    Audio39304.this.updateRepeatIcon(Audio39304.this.getRepeatMode());
                    // The adopted playlist, now carrying the current modes, is saved back through
                    // the manager.
                    Audio39304.this.savePlaylist();
                    if (loadedCurrentIndex) {
                        Audio39304.this.audioService.setPlaylist(Audio39304.this.playlist);
                        Audio39304.this.audioService.retryCount = 0;
                    }
                    Audio39304.this.updatePlayerUi();
                    // Paused playback of this playlist makes the time blink again after the swap.
                    if (Audio39304.this.audioService != null && Audio39304.this.isPlayingThisPlaylist() && Audio39304.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio39304.this.startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt by expanding the resource
                // lists.
                Audio39304.this.expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving, because expandPlaylist
                // already asks the manager to save after expanding.
                if (Audio39304.this.audioService == null || (Audio39304.this.audioService.getPlaylist() != null && !Audio39304.this.audioService.getPlaylist().isSamePlaylist(Audio39304.this.playlist))) {
                    loadedCurrentIndex2 = false;
                } else {
                    loadedCurrentIndex2 = true;
                }
                Playlist.RepeatMode repeatMode2 = Audio39304.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio39304.this.getShuffleMode();
                Playlist replacement2 = Audio39304_PlaylistManager.getCurrentPlaylist();
                if (replacement2 != null) {
                    Audio39304.this.playlist = replacement2;
                    Audio39304.this.playlist.repeatMode = repeatMode2;
                    Audio39304.this.playlist.shuffleMode = shuffleMode2;
                    Audio39304.this.syncPlaylistWithService(Audio39304.this.playlist);
                    Audio39304.this.refreshPlaylistAdapter();
                    Audio39304.this.updateShuffleIcon(Audio39304.this.getShuffleMode());
                    Audio39304.this.updateRepeatIcon(Audio39304.this.getRepeatMode());
                    if (loadedCurrentIndex2) {
                        Audio39304.this.audioService.setPlaylist(Audio39304.this.playlist);
                        Audio39304.this.audioService.retryCount = 0;
                    }
                }
                // The refresh spinner stops even when no playlist came back.
                Audio39304.this.stopRefreshAnimation();
            } else if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no reaction. On ERROR, only a failed expansion stops the
                // spinner; save and load errors leave the screen as it is.
                String statusStr = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio39304.this.stopRefreshAnimation();
                            break;
                        default:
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

    /**
     * Builds "audio_event": "Audio" in lower case plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        // Class list taken from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39304_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared static helper with the argument "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in four steps: it inflates and wires the player controls, restores saved
     * state, obtains the playlist (built here, or requested from the playlist manager), and
     * applies volume, ads and theme colors. The playlist may arrive later through
     * PlaylistManagerReceiver, so nothing here assumes it is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingDialog;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39304_activity_title);
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            // The stub is filled from music_controls.
            playerStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            playerStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayPauseVisible swaps them; the other
        // buttons only need this activity as their click listener.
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
        // Declares that the list's own size does not depend on its contents, so RecyclerView can
        // skip relayout of itself when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. showingDialog also becomes true when a
            // lookup was pending, because the loading dialog was then up.
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingDialog;
            this.lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, so the controls do not flash the placeholder.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }
        Intent mainIntent = getIntent();
        // Launch extras are read only on a fresh start, so a recreation does not auto-play again.
        if (mainIntent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = mainIntent.getIntExtra("AutoPlayTrack", -1);
            mainIntent.getBooleanExtra("fromNotification", false);
        }
        this.shouldAutoPlay = false;
        // An idle manager means the playlist must be requested from it (expandable) or built here.
        // A busy manager will send its result by broadcast, so only the flags and the spinner are
        // set up.
        if (!Audio39304_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39304_track_types, R.array.Audio39304_track_files);
            // Expandable lists come from the manager. With the track info dialog shown or pending,
            // loadPlaylist receives a max age of 0 instead of one day.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a saved playlist younger than one day is reused
                loadPlaylist(!this.showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                // A plain list is built directly from the resource arrays with the same path,
                // stored modes and owner class that expandPlaylist gives the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39304/playlist_341749_214224_39304";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39304_track_files, R.array.Audio39304_track_titles, R.array.Audio39304_track_descriptions, R.array.Audio39304_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                // The adapter is created or updated straight away, since no broadcast will follow.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during manager work the flags are recomputed; a recreation
                // keeps its restored values.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39304_track_types, R.array.Audio39304_track_files);
            }
            // A running expansion shows the spinner, or asks for it once the menu exists.
            if (Audio39304_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With overlayColor -1 the primary color comes from the toolbar theme, and stays as it is when
     * there is none; any other value is used directly. The secondary color is derived from the
     * toolbar theme and the primary, or equals the primary without a theme. Transport buttons,
     * title and times get the primary tint; shuffle and repeat get the secondary, which the icon
     * updaters also use for their off state.
     */
    private void applyThemeColors(int overlayColor) {
        if (overlayColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = overlayColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the overlay color is passed on
     * to applyThemeColors in every case.
     */
    @Override
    protected final void applyColors(int backgroundColor, int overlayColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(overlayColor);
    }

    /**
     * Binds to the player service and registers the three local receivers. onStop undoes both, and
     * the null checks keep a repeated onStart from registering a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress stops a second bind from starting before onServiceConnected runs. Flag
        // BIND_AUTO_CREATE makes binding create the service if needed.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // The bind intent names the START action and player type 0.
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Local broadcasts stay inside this app's process; each receiver is created only when the
        // field is null, and onStop nulls it after unregistering.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Controls are refreshed now, and again once the service connects.
        updatePlayerUi();
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED starts a new expansion, SAVED reloads the saved file with a max age of
     * 86400000 ms (24 × 60 × 60 × 1000, one day), and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39304_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // The list position and current track are stored before the activity may be stopped.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart acquired and saves an expandable playlist unless the manager is
     * already saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio39304_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled because it reads this activity's services and list.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and updatePlayerUi look them up afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner stops, and startProgressWhenReady is cleared with it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callbacks do not show dialogs for a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            // The blink timer is stopped so it no longer runs its tick on this activity.
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the menu flags and the title under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending item is written; its absence restores as null.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadInfoUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view just before saving; without a view
        // the last stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString(NOW_PLAYING_TEXT_KEY, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays and save the
     * result, and starts the refresh spinner until PLAYLIST_EXPANDED or an expanding error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39304_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39304/playlist_341749_214224_39304";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager receives an empty playlist carrying path, modes and owner; the resource ids
        // tell it which arrays to expand into it.
        Audio39304_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39304_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39304_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39304_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39304_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39304_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /** Returns true when the audio service plays this activity's playlist. */
    private boolean isPlayingThisPlaylist() {
        // Requires both sides to be present, so it is false whenever the service or the playlist
        // is missing.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Gives the service the activity's playlist while keeping the service's position. When the
     * service holds the same playlist but in a different form, the playing track is found in
     * playlist2: first at the service's index if that item is still the one playing, else by item,
     * else by URI. Example: service index 4 holds another item than the one playing, which sits at
     * 6 in playlist2, so playlist2's current index becomes 6. A different playlist in the service
     * makes it return without any change.
     */
    private void syncPlaylistWithService(Playlist playlist2) {
        if (this.audioService != null && playlist2 != null) {
            Playlist aservicePlaylist = this.audioService.getPlaylist();
            if (aservicePlaylist != null) {
                Playlist.sync();
                if (!aservicePlaylist.matches(this.playlist)) {
                    if (!aservicePlaylist.isSamePlaylist(playlist2)) {
                        return;
                    }
                    int serviceIndex = aservicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from the playing item, is not
                    // trusted.
                    if (serviceIndex == -1 || !AudioItem.areSame(aservicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = playlist2.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist2.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // A track that cannot be found (index -1) leaves playlist2's current index
                    // unchanged.
                    if (playlist2.isValidIndex(serviceIndex)) {
                        playlist2.setCurrentIndex(serviceIndex);
                    }
                }
                // The playback state is copied so list rows reflect the service.
                playlist2.playbackState = this.audioService.getState();
            }
            // A service with no playlist also reaches this point and receives playlist2.
            this.audioService.setPlaylist(playlist2);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved list position
     * and starts any pending auto-play. It does nothing without a RecyclerView.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39304));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListPosition; 0 is used when none was saved.
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts playback of this list. The AutoPlayTrack index is
            // cleared either way.
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (!this.shouldAutoPlay) {
                return;
            } else {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.shouldAutoPlay = false;
        }
    }

    /**
     * Negative indices are ignored; any other tap plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio39304_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39304");
    }

    /**
     * Offers only the actions that are enabled; ringtone also needs telephony. Each entry uses its
     * action's group id and the track index as item id, so onContextItemSelected can recover both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; the header falls back to a generic
                // title otherwise.
                menu.add(CONTEXT_MENU_GROUPID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUPID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Sound settings go through a
     * permission chain: write-settings first on API 23 and later, then storage, and only then
     * setAsSound. Request type 1 is ringtone, 2 notification, 3 alarm.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        int itemId = item.getItemId();
        // Entries without an item id belong to other menus.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUPID_RINGTONE:
                if (this.ringtoneEnabled) {
                    // Once writing settings is allowed, the storage permission step follows;
                    // otherwise the user is sent to grant write settings first, and
                    // onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUPID_NOTIFICATION_SOUND:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUPID_ALARM:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUPID_SHARE:
                if (this.shareEnabled) {
                    // Shares a plain-text SEND intent with the built text; missing items or
                    // playlists give an error toast and nothing is sent.
                    shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ListNames.getName(this, this.currentIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            case CONTEXT_MENU_GROUPID_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads it to start the lookup.
                        this.pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and attaches a PendingIntent that asks AudioService to play this
            // track index once the download is done, plus one that reloads the saved playlist.
            case CONTEXT_MENU_GROUPID_CACHE:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator so the two PendingIntents do not
                        // replace each other or earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = this.playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39304_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio39304_PlaylistManager.createLoadIntent(this, "Audio39304_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The download goes through the bound cache service when there is one,
                        // otherwise through a DOWNLOAD intent to the same service.
                        if (autoPlay != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(cacheItem.uri, false, true, autoPlay);
                            } else {
                                Intent entryIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                entryIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", cacheItem.uri);
                                entryIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                entryIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(entryIntent);
                            }
                            getEventName();
                            getString(R.string.Audio39304_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39304");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play; live streams and non-downloadable items are
            // skipped.
            case CONTEXT_MENU_GROUPID_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUPID_CANCEL:
                // Cancel needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Play and play-next both start the chosen track at once and log it the same way.
            case CONTEXT_MENU_GROUPID_PLAY:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio39304_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39304");
                break;
            case CONTEXT_MENU_GROUPID_PLAY_NEXT:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio39304_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39304");
                break;
            case CONTEXT_MENU_GROUPID_PAUSE:
                // Pause and stop act only on the track the service is currently playing from this
                // same playlist; other rows are ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUPID_STOP:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUPID_REWIND:
                // For the playing track the player seeks to 0 and its stored progress resets; for
                // any other track only the stored progress resets, which needs the cache service.
                // The list redraws only if something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUPID_DELETE:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Selects the track in the playlist, then gives the service the playlist and a play intent
     * with the index. Without an adapter item or a service nothing is sent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentAudioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (currentAudioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            this.trackTitleView = null;
            // Without a binding the play intent also binds, and onServiceConnected refreshes the
            // controls, so the refresh here is skipped.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // One preference file, named after the package, stores the repeat and shuffle modes.
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the mode name
     * under REPEAT_MODE and shows the optional text as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value at once.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads REPEAT_MODE, default OFF. The playlist, service and OFF fallbacks are used only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both the activity's and the service's playlist. Switching to SHUFFLE
     * reshuffles the activity list, and reshuffles the service list only when its order differs
     * from the activity list. Example: when the service holds this same list, the first shuffle
     * already reordered it, hasSameOrder is true and no second shuffle happens.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        Playlist aservicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            aservicePlaylist = this.audioService.getPlaylist();
        } else {
            aservicePlaylist = null;
        }
        if (aservicePlaylist != null) {
            aservicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !aservicePlaylist.hasSameOrder(this.playlist))) {
                aservicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE and read back by getShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads PLAYLIST_MODE, default SEQUENTIAL. The fallbacks below apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playback state and current track when a
     * playlist exists, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and row 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps share and refresh only when enabled. If a spinner was requested before the menu
     * existed, it starts now that the refresh item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share on the action bar.
        if (this.shareInMenu) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation set this flag when it had no menu item to animate.
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry for the stored shuffle and repeat modes each time the menu opens;
     * any repeat mode other than ONE_TRACK and ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem checkedShuffleItem = shuffleSubMenu.findItem(itemId);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedRepeatItem = repeatSubMenu.findItem(itemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. success false lets the base class handle the item too, which is
     * the case for an unknown item, a repeat change without a playlist, and both shuffle entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        AudioItem currentItem;
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist and the
                // adapter scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39304_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39304");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service, the share text uses its now-playing text (unless it
                // is the placeholder) and adds the URI for remote items. Example: "Genesis 1"
                // playing from a remote URI gives listening_to formatted with "Genesis 1", then a
                // space and the URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListNames.getName(this, this.currentIndex));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service, which handles it there.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                success = false;
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item for sharing and wraps it in R.string.listening_to. A titled item becomes
     * title plus any of artist, album and year (the year is held in albumArtist) in parentheses,
     * comma separated, with the URI appended for remote items. Example: title "Psalm 23", artist
     * "KJV", no album, year "1611" gives "Psalm 23 (KJV, 1611)". An untitled item uses its URI; a
     * null item gives an empty title.
     */
    private String buildShareText(AudioItem audioItem) {
        String message;
        String title = "";
        if (audioItem != null) {
            String displayText = audioItem.title;
            if (displayText == null || displayText.length() <= 0) {
                displayText = audioItem.uri;
                if (displayText != null && displayText.length() > 0) {
                    title = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String albumArtist = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                if (hasArtist || hasAlbum || hasAlbumArtist) {
                    message = displayText + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasAlbumArtist) {
                            message = message + ", " + albumArtist;
                        }
                    } else {
                        if (hasAlbum) {
                            message = message + album;
                            if (hasAlbumArtist) {
                                message = message + ", " + albumArtist;
                            }
                        } else {
                            if (hasAlbumArtist) {
                                message = message + albumArtist;
                            }
                        }
                    }
                    message = message + ")";
                } else {
                    message = displayText;
                }
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    title = message + audioItem.uri;
                } else {
                    title = message;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Handles the control buttons. Play, prev and next go to the service; prev and next only move
     * the local selection when the service is not playing this playlist. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over the playlist first and starts its current index, or 0
                    // without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39304_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39304");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Only the service may step through the playlist it is playing; otherwise the
                // local cursor moves and the list redraws.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each repeat step shows a toast naming the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that it only sets
     * startProgressWhenReady, which onCreateOptionsMenu honours, and the flag is saved with the
     * instance state.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action view if present and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service. When the service is missing or plays another
     * playlist, the bar is disabled and everything resets to 0:00 and no_track; otherwise max,
     * position, times and title come from the service, and the poll starts while playing.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again each time, because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title is used only when no view is cached, no text is set or the
                // placeholder shows, so a blanked or error title is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                if (progress != -1) {
                    this.seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of -1 means unknown, and the total then reads 0:00.
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is installed on each refresh. User drags seek only while this
            // playlist plays, but the time label follows the drag in every case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio39304.this.audioService != null) {
                        if (Audio39304.this.isPlayingThisPlaylist()) {
                            Audio39304.this.audioService.seekTo(progress);
                        }
                        Audio39304.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            setPlayPauseVisible(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager service to load the saved file Audio39304_playlist.json if it is
     * no older than maxAgeMilliSecs; the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.action.LOAD", null, this, Audio39304_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39304_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.action.SAVE", null, this, Audio39304_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39304_playlist.json");
        // The manager saves whatever playlist it holds as current, so this activity's list is
        // handed to it before the request is sent.
        Audio39304_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * visible true shows pause and hides play only while the service plays this playlist; in every
     * other case play shows and pause hides. Example: visible true while another playlist plays
     * still shows play.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean hide = visible && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (hide) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (hide) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable in the primary tint; SEQUENTIAL and any other mode show
     * the shuffle drawable in the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF shows the repeat drawable in the secondary tint, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the repeat drawable in the primary tint; the last filter set is the one that
     * shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so quick taps replace its text instead of queuing.
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * The view is looked up once and then cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the placeholder
     * checks stay accurate.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The time is made visible again, since a tick may have left it hidden; without a time view
     * the timer is not stopped here.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as having no telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Records the pending request, then either acts at once when storage is already granted, or
     * asks for the permission with requestType as the request code so onRequestPermissionsResult
     * can map it back. A rationale dialog comes first when the system says one should be shown.
     */
    private void requestStoragePermission(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button requests the permission with the
                            // request type as the request code; any other outcome drops the
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39304.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio39304.this.pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio39304.this.pendingRequestType = -1;
                                Audio39304.this.pendingItemId = -1;
                                return;
                            default:
                                Audio39304.this.pendingRequestType = -1;
                                Audio39304.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio39304.this.pendingRequestType = -1;
                        Audio39304.this.pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Request types map to setAsSound types: 1 to 1 (ringtone), 2 to 2 (notification), 3
            // to 4 (alarm). Example: an alarm request is type 3 and calls setAsSound(itemId, 4).
            switch (requestType) {
                case 1:
                    setAsSound(itemId, 1);
                    break;
                case 2:
                    setAsSound(itemId, 2);
                    break;
                case 3:
                    setAsSound(itemId, 4);
                    break;
                default:
                    break;
            }
            // A request that is carried out at once does not stay pending.
            this.pendingRequestType = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by which; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickCallback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickCallback).setNegativeButton(android.R.string.cancel, clickCallback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Uses the same type mapping as requestStoragePermission. A grant (result 0,
     * PERMISSION_GRANTED) sets the sound for the remembered track; an empty result array, as when
     * the request is interrupted, sets nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream; a ringtone also needs telephony. It then hands the item, the
     * playlist folder and the type to SetRingtoneService. Each failed check shows its own toast
     * instead.
     */
    private void setAsSound(int itemId, int type) {
        AudioItem item = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != 1) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes 1, 2 or 4; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package; declining or dismissing clears the request, and onActivityResult continues it after
     * the screen closes.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        Audio39304.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio39304.this.pendingRequestType = -1;
                        Audio39304.this.pendingItemId = -1;
                        return;
                    default:
                        Audio39304.this.pendingRequestType = -1;
                        Audio39304.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio39304.this.pendingRequestType = -1;
                Audio39304.this.pendingItemId = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime write-settings grant exists, so writing is treated as allowed;
        // from 23 on, Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Clears the lookup state at once, then on the main thread replaces the loading dialog with
     * the info dialog filled from the item and the stream info, and logs whether the item's URI
     * was recorded as bad.
     */
    private void loadTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio39304.this.removeDialog(3);
                    Audio39304.this.updateTrackInfoFields(audioItem, shoutcastInfo);
                    Audio39304.this.trackInfoScrollY = 0;
                    Audio39304.this.showingTrackInfo = true;
                    Audio39304.this.showDialog(2);
                    // TrackInfoDownloadListener records a failed address before calling here, so a
                    // failed stream lookup is logged as invalid.
                    if (Audio39304.this.isNewInfoUrl(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to the last recorded bad address.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(this.lastBadInfoUrl);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate loading dialog; other ids go to the
     * base class. These are managed dialogs, so the framework shows them again after recreation
     * and onPrepareDialog refills them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // restored later.
                        Audio39304.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio39304.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog cancels the lookup so its result does not
                        // open the info dialog afterwards.
                        if (Audio39304.this.trackInfoTask != null) {
                            Audio39304.this.trackInfoTask.cancel(true);
                            Audio39304.this.trackInfoTask = null;
                            Audio39304.this.pendingTrackInfoItem = null;
                            Audio39304.this.removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, fills each row from the trackInfo fields, hiding a row's heading, line and
     * text when its value is null or empty. For dialog 3, starts the lookup for
     * pendingTrackInfoItem, choosing stream, asset or file reading by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            // A missing title shows track_has_no_title instead of a blank line.
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is restored in a post so it runs after the dialog's views are laid
                // out.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio39304.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose URI is not the recorded bad one is looked up with
                // StreamInfoTask; a bad one shows empty stream info at once instead.
                if (item.type.isLiveStream()) {
                    if (isNewInfoUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoCallback callback2 = new StreamInfoCallback(item);
                        StreamInfoTask newTask3 = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                        this.trackInfoTask = newTask3;
                        newTask3.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                MetadataCallback callback = new MetadataCallback(item);
                // Assets are read through an AssetFileDescriptor; any other item is read from its
                // URI by FileInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask newTask2 = new AssetInfoTask(new TrackInfoMetadataListener(this, item));
                    this.trackInfoTask = newTask2;
                    try {
                        String assetFilePath = item.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder joined to the item URI when the
                        // folder is set. Example: folder "audio" and URI "a.mp3" open
                        // "audio/a.mp3"; a null or empty folder opens "a.mp3".
                        String fullPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilePath : assetFilePath;
                        newTask2.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and the
                        // fallback shows the dialog with title and description only.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask newTask = new FileInfoTask(new TrackInfoMetadataListener(this, item));
                this.trackInfoTask = newTask;
                newTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the loading dialog is removed with a toast on the next pass of
            // the message loop instead of staying open.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorToast(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a pending request moves on to the storage step
        // once writing is allowed; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemId != -1) {
                    requestStoragePermission(this.pendingRequestType, this.pendingItemId);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the fields for a stream item. Without stream info, or with the empty instance
     * (compared by identity), only the title is set and the status row is emptied. With info, a
     * non-empty song title is added below the item title after a blank line, and the status row
     * lists online or offline, current and unique listeners, peak, maximum and bitrate, one per
     * line.
     */
    private void updateTrackInfoFields(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder().append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline).append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newline).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(newline).append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(newline).append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        }
        // Artist, album and year are cleared here (no file tags come this way), so onPrepareDialog
        // hides those rows.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes bar and time.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file on disk at the path the
     * cache service maps it to.
     */
    private boolean isFileCached(String filepath) {
        return this.audioCacheService != null && filepath != null && filepath.length() > 0 && new File(this.audioCacheService.getFilePath(filepath)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
