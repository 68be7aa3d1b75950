/*
 * Runs a player screen for one fixed list of audio tracks. It builds the list from resource arrays
 * or gets it through a playlist manager service, shows it in a RecyclerView, and sends play,
 * pause, stop, previous and next commands to AudioService as intents. onStart binds AudioService
 * and registers local broadcast receivers, whose callbacks update the seek bar, time labels, title
 * and play/pause buttons; onStop unbinds and unregisters them. Shuffle and repeat modes are stored
 * in a shared preferences file and copied into both the activity's list and the service's list.
 * Per-track context menu actions set sounds after permission checks, share text, show a track info
 * dialog filled by background tasks, and send download or delete requests to the cache service.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Audio player screen for a single fixed playlist. Playback runs in AudioService, which is bound
 * between onStart and onStop and driven by intents. UI updates arrive as local broadcasts. The
 * playlist is either built directly from the Audio39282 resource arrays or, when expandable,
 * loaded and expanded through Audio39282_PlaylistManager.
 */
public class Audio39282 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. onContextItemSelected picks the action from an item's group id and
     * reads the track index from its item id.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO_ID = 6;
    /**
     * Passed as the order argument of every item added in onCreateItemContextMenu, so all those
     * items share order 0.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 0;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to carry on
     * with the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Ids for showDialog and onCreateDialog: the track info dialog, and the progress dialog shown
     * while its data is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes for the storage permission. Each maps to one RingtoneManager sound type in
     * requestStorageAndSetSound and onRequestPermissionsResult, and is held in pendingRequestType
     * while a dialog or the system prompt is open.
     */
    private static final int PERMISSION_REQUEST_SAVE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SAVE_ALARM_SOUND = 3;
    /**
     * Further groups handled in onContextItemSelected: play or stream the track, pause or stop it,
     * and reset its saved progress.
     */
    private static final int CONTEXT_GROUP_PLAY_ID = 14;
    private static final int CONTEXT_GROUP_STREAM_ID = 15;
    private static final int CONTEXT_GROUP_PAUSE_ID = 16;
    private static final int CONTEXT_GROUP_STOP_ID = 17;
    private static final int CONTEXT_GROUP_UNDO_CURRENT_ID = 18;
    /**
     * Groups for setting a track as ringtone, notification or alarm sound, and for sharing it;
     * onCreateItemContextMenu adds these when their enable flags allow.
     */
    private static final int CONTEXT_GROUP_RINGTONE_ID = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_ID = 2;
    private static final int CONTEXT_GROUP_ALARM_ID = 3;
    private static final int CONTEXT_GROUP_SHARE_ID = 4;
    /**
     * Groups for cache actions: download and then play, download only, cancel a download, and
     * delete the cached file.
     */
    private static final int CONTEXT_GROUP_CACHE_ID = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_ID = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_GROUP_DELETE_ID = 19;

    /**
     * The track list; its adapter is a PlaylistAdapter made in refreshPlaylistView, and many
     * methods call notifyDataSetChanged on it to redraw per-track status.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from applyColors when a popup color is given, and painted onto the music_controls
     * layout.
     */
    private int controlsBackgroundColor;
    /**
     * Tint for play, pause, prev, next, title and time labels, and for the shuffle and repeat
     * icons when their mode is on; reassigned in applyThemeColors.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;

    /**
     * Bound to the thread that constructs the activity, so work posted through it by showTrackInfo
     * runs on that thread's queue.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled is its
     * only reader here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set when the binder connects and cleared in onDestroy; it is null before the first bind
     * completes, so callers check it.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so at most one of each is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBindRequested keeps onStart from binding again while a bind is in flight; both flags
     * are cleared together in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Filled by cacheServiceConnection. While it is null, cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * The list shown in the adapter. It can be swapped for the service's own instance when both
     * describe the same list, after which both refer to one object.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private MetadataLoader metadataFetcher;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Flags that decide which items the track context menu offers; sound items start off and share
     * starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the options menu, separately from shareEnabled, which governs the
     * context menu.
     */
    private boolean shareVisible = true;

    private static boolean firstRun = true;

    /**
     * Content view of the track info dialog: inflated in onCreateDialog, filled in
     * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track info dialog. They are saved and restored with the
     * instance state, so a recreated dialog shows the same text at the same offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value in saved state makes onCreate act as if
     * the info dialog were open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL recorded as failed; isNewUrl compares against it so that stream is not queried
     * again. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastInvalidUrl;

    /**
     * True when the track resources call for the playlist manager to expand the list. It chooses
     * between building the list in place and loading or expanding it through the manager, and
     * whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action, kept only when needRefreshAction is set; null until the options menu is
     * built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh item existed; onCreateOptionsMenu then
     * starts the progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;


    /**
     * When true, the first track is played once both the list and the service are ready; it is
     * cleared after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played by
     * whichever of onServiceConnected or refreshPlaylistView first finds both list and service,
     * and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True while the track info dialog is up. It is saved in instance state, and onCreate then
     * passes 0 instead of one day as the maximum age when loading the list.
     */
    boolean showingTrackInfo;
    /**
     * Sound request waiting on a permission prompt or the settings screen, and the track it is
     * for; -1 means none. Both are reset after each outcome.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Passed to ListNames.getName when share text is otherwise empty; starts at -1.
     */
    int lastTrackIndex = -1;

    /**
     * Keys in this activity's own preferences, written by savePlaybackState. refreshPlaylistView
     * reads LIST_INDEX back to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Keys in the shared audio preferences file that hold the enum names of the repeat and shuffle
     * modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * seekBar is looked up again in updatePlaybackUi and nulled in onStop; the other views are
     * looked up lazily by their setters.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTitleText, kept even while the view is missing. It is compared with
     * the no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Reused by showToast, so repeated messages go through one Toast object.
     */
    private Toast toast = null;

    /**
     * Runs once the bind succeeds: stores the service, refreshes the controls, reconciles the two
     * playlists and fires any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result of get() is treated as
            // possibly null by the checks below.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the lists are reconciled, so this compares against
            // the list the service held when it connected.
            updatePlaybackUi();
            // A paused session of this list starts the time blinking again after reconnecting.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // An empty service takes this activity's list. If the service already holds the same
            // list, the activity adopts the service's instance so both share the current index and
            // state. A different list in the service is left alone here.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // retryCount 0 and autoResume off are set each time a list is handed to the
                    // service.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // The adapter is pointed at the service's instance too, so rows follow the
                    // service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent takes precedence over pendingAutoPlay.
                // Both are consumed here, so refreshPlaylistView does not play them again;
                // playTrack hands this list to the service even if it held another.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are refreshed from the stored preferences, which getShuffleMode and
            // getRepeatMode read before any list or service value.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat". The per-activity
     * "Audio39282_cache.dat" is merged into it and deleted.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39282_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The metadata loader is dropped together with the cache service.
            metadataFetcher = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, producing a blink while
     * playback is paused; stopTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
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
    });

    /**
     * Blink phase: true means the next run shows the view.
     */
    private boolean titleBlinkOn = false;

    /**
     * Copies the service's position into the seek bar and time label, and schedules itself again
     * one second later only while the service reports playing, so polling ends by itself on pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                // -1 from getPosition means no position; the bar receives the value unchanged and
                // the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles player broadcasts from AudioService while the screen is started. Every event is
     * ignored unless this activity's list is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Another list's playback must not change this screen's controls.
            if (!isPlaylistPlaying()) return;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown name, so the sender must put a PlaybackState
                // constant name in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the new track's title and the pause button, stop blinking
                    // and zero the progress before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: a full refresh sets the bar's maximum, position and labels and
                    // restarts the progress polling.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    // Paused: show the play button and start blinking the time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // After a stop the title is cleared, unless it is null or already shows
                        // the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so per-track status follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position events move only the bar and label; while seekBar is null, between
                // onStop and the next updatePlaybackUi, they are skipped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. With the service stopped,
                // real text becomes an empty title unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(intentAction)) {

            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(intentAction)) {
                // The error text replaces the title; a missing message leaves the title as it is.
                String error = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR results that SetRingtoneService sends while this screen
     * is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Reacts to the playlist manager: adopts a loaded or expanded list, asks for a fresh expansion
     * when loading fails, and ends the refresh progress when expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced: true when the service has no list or is
                // playing the old version of this one, in which case the new list is handed over
                // below.
                final boolean isLoadedPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read first and stamped onto the new list, so the user's
                // current choice overrides whatever the loaded list carries.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the list through a static getter; null leaves the current
                // list and controls unchanged.
                Playlist loadedPlaylist = Audio39282_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist is reassigned first because syncServicePlaylist compares the
                    // service's list with this field.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // This hand-over also covers a service that held no list before the load.
                    if (isLoadedPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The playback views and the pause blink are then refreshed for the new list.
                    updatePlaybackUi();
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // The saved list could not be loaded or was older than the requested age, so it is
                // rebuilt by expanding the track resources.
                requestPlaylistExpand();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same adoption steps as for PLAYLIST_LOADED, without the extra save, since the
                // expand request already asks the manager to save.
                final boolean isLoadedPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39282_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isLoadedPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh progress ends whether or not a list came back.
                hideRefreshProgress();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                PlaylistStatus status;

                // Extra keys use the "...PlaylistManager.extra." prefix, while action names
                // contain "Audio39282.PlaylistManager.broadcast". Senders must use exactly this
                // key. A value that names no PlaylistStatus constant makes valueOf throw.
                String value = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (value != null) {
                    status = PlaylistStatus.valueOf(value);
                }
                else {
                    status = null;
                }

                // Only an expansion error ends the refresh progress; save and load errors change
                // nothing on screen.
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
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

    /**
     * Asks the shared helper whether it is enabled for this activity under the key "none".
     */
    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * The activity class list comes from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39282_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved dialog and title state, then builds the list from
     * resources, asks the manager to load it, or waits for a manager run already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfoLocal = false;

        setActivityTitle(R.string.Audio39282_activity_title);

        // The controls stub is inflated with the music_controls layout; with NO_ID as the inflated
        // id, the inflated root keeps whatever id that layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control sends clicks to onClick; controls missing from the layout are skipped.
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

        // recyclerView is used without null checks here and in several methods, so the layout must
        // supply R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A fixed size tells RecyclerView that adapter changes do not change the view's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore after recreation: dialog flags, track info text and scroll, title text and
        // refresh-menu state. A fetch that was under way counts as an open dialog for the
        // freshness choice below.
        if (savedInstanceState != null) {
            showingTrackInfoLocal = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoLocal;
            // Keys read here must match the ones written in onSaveInstanceState.
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) showingTrackInfoLocal = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTitleText stores statusText again and writes the view.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Only a fresh launch reads the autoplay extra; after recreation it is not applied again.
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // isLoadingOrExpanding decides whether this screen builds or requests the list itself, or
        // waits for the manager it already started.
        if (!Audio39282_PlaylistManager.isLoadingOrExpanding(this)) {
            // No manager run is active, so this screen decides now whether the list needs the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39282_track_types, R.array.Audio39282_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; a saved list older than that is not loaded, and the
                // manager's PLAYLIST_NOT_LOADED reply then triggers an expansion.
                long freshnessMillis = 86400000L;

                // An open or pending track info dialog passes 0 as the maximum age instead.
                if (showingTrackInfoLocal || showingTrackInfo) {
                    freshnessMillis = 0L;
                }
                loadPlaylist(freshnessMillis);
            }
            else {
                // Not expandable: the list is built here from the four resource arrays with the
                // stored modes and this class as owner, and shown at once without a manager round
                // trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.path = "Audio39282/playlist_341749_214224_39282";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio39282_track_files, R.array.Audio39282_track_titles, R.array.Audio39282_track_descriptions, R.array.Audio39282_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // A manager run is active: saved flags are kept after recreation, while a fresh start
            // recomputes them; the list itself is left to the manager's broadcasts.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39282_track_types, R.array.Audio39282_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress again; before the menu exists
            // this only sets startProgressWhenReady.
            if (Audio39282_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }


        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The starting display rotation is kept in lastRotation.
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means take the toolbar text color from the theme.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor from the toolbar theme when the argument is -1, or from the argument
     * otherwise, derives secondaryColor, then tints each control that exists. Example:
     * applyColors(x, -1) keeps the themed primary color, while any other second argument replaces
     * it.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme, and primaryColor keeps its previous value.
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            primaryColor = toolbarTextColor;
        }

        // secondaryColor starts equal to primaryColor, so without a toolbar theme both icon states
        // share one color.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Playback buttons, title and time labels take primaryColor; shuffle and repeat start on
        // secondaryColor, the off-state color that updateShuffleIcon and updateRepeatIcon also
        // use.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(primaryColor);
        }
    }

    /**
     * Called by the base class with toolbar colors; -1 in either argument means no override for
     * that color.
     */
    @Override
    protected final void applyColors(int toolbarPopupColor, int toolbarTextColor) {
        if (toolbarPopupColor != -1) {
            controlsBackgroundColor = toolbarPopupColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    /**
     * Builds "audio_event" from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service once, registers the three local receivers, and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent bindIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they hear only broadcasts sent the same
        // way inside this app.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the bind is still pending, audioService can be null here and the controls show the
        // stopped state until onServiceConnected refreshes them.
        updatePlaybackUi();

    }

    /**
     * On return to a stopped screen, an expandable list is refreshed: EXPANDED status repeats the
     * expansion, SAVED reloads the file with the 24-hour limit, and other statuses do nothing. Ads
     * are refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39282_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Saves the scroll position and current track before the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Reloads the banner into the content ad layout after the base class refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds, unregisters the receivers and
     * drops cached views so they are looked up again on next use.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // While the manager is saving or expanding, no second save is started.
        if (playlistExpandable && (!Audio39282_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // currentTimeView is kept, which stopTitleBlink needs to stop the blinker.
        titleView = null;
        seekBar = null;

        stopTitleBlink();
    }

    /**
     * Cancels a running track info fetch and drops the pending item and the service reference
     * before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; the base class supplies
     * the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back; keys on both sides must stay equal.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a fetch is under way; its presence makes onCreate
        // treat the dialog as open.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastInvalidUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; when the dialog is not showing, no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Seeds the manager with a list built without tracks, carrying path, load mode, stored modes
     * and owner, then starts EXPAND with the resource array ids so the manager fills and saves the
     * list. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent playlistIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39282_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.path = "Audio39282/playlist_341749_214224_39282";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The seed list goes into the manager's static slot before the service is started.
        Audio39282_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39282_track_files);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39282_track_titles);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39282_track_descriptions);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39282_track_types);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39282_playlist.json");
        // The manager writes the expanded list to Audio39282_playlist.json, the file loadPlaylist
        // and savePlaylist use.
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Progress shows in the refresh item until PLAYLIST_EXPANDED or an expansion error hides
        // it.
        showRefreshProgress();
    }

    /**
     * Puts playlist into the adapter, creating the adapter on first use, scrolls to the saved
     * first visible row, then fires pending autoplay once the service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;


        if (recyclerView.getAdapter() == null) {
            // The activity is passed as three of the arguments; it implements both listener
            // interfaces the adapter uses.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39282));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // LIST_INDEX is saved by savePlaybackState; 0 when nothing was saved.
            int listIndex = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only when the service is stopped, or paused on a different list, so a
        // playing or paused session of this list is not restarted. Example: service paused on this
        // same list with index 3 pending: nothing plays, and the index is still cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isLoadedPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLoadedPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (pendingAutoPlay) {
                final boolean isLoadedPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && not the same
                // list), as in the branch above.
                if (audioService.isStopped() || audioService.isPaused() && !isLoadedPlaying) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, the method returns before clearing pendingAutoPlay, which
                // is already false.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A row tap plays that track and logs a Play event; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio39282_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39282");
    }

    /**
     * Sets the list's current index, hands the list to the service and starts its play action for
     * that index. Nothing is sent if the adapter has no item at the index or the service is not
     * bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when nothing is sent, so the list remembers the choice.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem mediaItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((mediaItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // The play action and class come from the running service, so the intent reaches that
            // service.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio39282.this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(intent);

            // titleView is dropped so the next setTitleText looks the view up again.
            titleView = null;

            // With the binding lost, the play intent is also used to bind again, and the
            // connection callback refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Preferences file shared by name, so any screen that opens the same name reads the same
     * shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity's list, updates the icon, stores the enum
     * name under REPEAT_MODE, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both lists and reshuffles when turning shuffle on. The service list is
     * reshuffled only when hasSameOrder reports a different order from the activity's list, or
     * when the activity has no list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the stored preference, with OFF when nothing is stored; the list, service and OFF
     * fallbacks apply only when no preferences object comes back. valueOf throws if the stored
     * string names no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the stored preference, with SEQUENTIAL when nothing is stored; the list, service and
     * SEQUENTIAL fallbacks apply only when no preferences object comes back. valueOf throws on a
     * stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state and current index, in this activity's own preferences. Nothing is saved
     * without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstCompletelyVisibleItemPosition);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, keeps or removes share and refresh, and starts refresh progress that
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // A visible share item is shown as an action with the share icon; otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted; while it is null,
        // showRefreshProgress falls back to setting startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu receives the inflater and menu, and its result is
        // returned.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                MenuItem menuItemToCheck = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                int menuItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem menuItemToCheck = repeatSubmenu.findItem(menuItemId);
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. Shuffle items are applied and then still passed to the base
     * class; repeat items are handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;

        switch (item.getItemId()) {
            // Refresh saves scroll and track position, then expands the list again from resources.
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getString(R.string.Audio39282_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39282");
                Analytics.trackEvent("Audio", "Refresh", null);
                selected = true;
                break;
            // Share text comes from the service's now-playing text plus the URI for remote tracks;
            // otherwise from the list's current item; and if still empty, from a list name.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    // Text equal to the no_track string is not shared.
                    if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackText);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    // Example: now-playing text "Song" for a remote item gives the listening_to
                    // text, a space, then the item's URI.
                    if ((trackInfo != null) && trackInfo.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackInfo.uri;
                    }
                }
                else {
                    // Without a track in the service, the list's current item is described; a
                    // current index of -1 means there is none.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                }
                // ACTION_SEND with plain text lets the system offer share targets.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                selected = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                   setRepeatMode(Playlist.RepeatMode.OFF, null);
                   selected = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;
            }
            // Stop sends the service's stop action; without a service it still reports the item as
            // handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio39282.this, audioService.getClass());
                    startService(stopIntent);
                }
                selected = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            }
            default:
                break;
        }

        // Items not handled above go to the base class.
        return selected || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its list is the same list as this screen's; many UI
     * paths depend on it.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaylistPlaying = false;

        if ((audioService != null) && (playlist != null)) {
            isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaylistPlaying;
    }

    /**
     * Builds a track's context menu, putting the track index in each item's id and the action in
     * its group, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                // Track info is offered only for an existing item; otherwise the header uses a
                // generic title.
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO_ID, index, CONTEXT_MENU_TRACK_INFO, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio, as reported by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_GROUP_RINGTONE_ID, index, CONTEXT_MENU_TRACK_INFO, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_ID, index, CONTEXT_MENU_TRACK_INFO, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(CONTEXT_GROUP_ALARM_ID, index, CONTEXT_MENU_TRACK_INFO, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE_ID, index, CONTEXT_MENU_TRACK_INFO, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group. Handled groups return
     * true; unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_GROUP_TRACK_INFO_ID: {
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            mediaItem.type.isLiveStream();
                            // Storing the item and showing the progress dialog starts the fetch,
                            // which onPrepareDialog launches.
                            pendingTrackInfoItem = mediaItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_RINGTONE_ID: {
                    if (ringtoneEnabled) {
                        // Sounds need the write-settings permission first; without it the user
                        // goes to the system screen and onActivityResult continues with the
                        // storage step.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_REQUEST_SAVE_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(PERMISSION_REQUEST_SAVE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_NOTIFICATION_ID: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_ALARM_ID: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_REQUEST_SAVE_ALARM_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(PERMISSION_REQUEST_SAVE_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_SHARE_ID: {
                    if (shareEnabled) {
                        // Shares one track's description; toasts report a missing item or a
                        // missing list.
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem mediaItem = playlist.getItem(trackIndex);
                            if (mediaItem != null) {
                                String text = buildNowPlayingText(mediaItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                // Play and stream groups act the same here, through playTrack.
                case CONTEXT_GROUP_PLAY_ID: {
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio39282_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39282");
                    break;
                }
                case CONTEXT_GROUP_STREAM_ID: {
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio39282_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39282");
                    break;
                }
                // Download and play: builds the intents the cache service uses to start playback
                // once the file is stored, then starts the download through the bound service or
                // an intent.
                case CONTEXT_GROUP_CACHE_ID: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from one made
                            // for another track.
                            int requestCode = IdGenerator.next();
                            Playlist toPlaylist = playlist;
                            String toTrackTitle = item.title;

                            // The cache service fires this intent after the download finishes, to
                            // play the track. It carries the track index, playlist id, manager
                            // prefix and title, plus a PendingIntent that reloads
                            // Audio39282_playlist.json so the service can rebuild the playlist.
                            Intent toServiceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, Audio39282.this, AudioService.class);

                            toServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
                            toServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (toPlaylist != null) {
                                toServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", toPlaylist.id);
                            }
                            toServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39282_PlaylistManager.getActionPrefix());
                            if (toTrackTitle != null) {
                                if (!toTrackTitle.isEmpty()) {
                                    toServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", toTrackTitle);
                                }
                            }

                            Intent plManagerIntent = Audio39282_PlaylistManager.createLoadIntent(this, "Audio39282_playlist.json");
                            // The load intent gets its own fresh request code as well.
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), plManagerIntent, 0);
                            toServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent pi = PendingIntent.getService(this, requestCode, toServiceIntent, 0);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    // The unbound path below sends the same request with AUTOPLAY
                                    // true and the same PendingIntent.
                                    audioCacheService.startDownload(item.uri, false, true, pi);
                                }
                                else {
                                    Intent cacheServiceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                                    cacheServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pi);

                                    startService(cacheServiceIntent);
                                }
                                getEventName();
                                getString(R.string.Audio39282_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39282");
                            }
                            else {
                                // A null PendingIntent ends the request with an error toast.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: same eligibility test as above, without autoplay.
                case CONTEXT_GROUP_DOWNLOAD_ID: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancel works only through the bound cache service; there is no intent path for
                // it.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD_ID: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Pause and stop act only when the service plays this list and the chosen track is
                // its current one.
                case CONTEXT_GROUP_PAUSE_ID: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            // reset progress and pause
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio39282.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_GROUP_STOP_ID: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            // reset progress and stop
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio39282.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // For the current track, seek to 0 and clear the cached progress; for any other
                // track, clear the cached progress only. Rows are redrawn only when something was
                // changed.
                case CONTEXT_GROUP_UNDO_CURRENT_ID: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changedTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            // reset progress to the start of the track
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            changedTrack = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            changedTrack = true;
                        }

                        if (changedTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes through the bound cache service, or an intent when it is not bound.
                case CONTEXT_GROUP_DELETE_ID: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);

                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return (true);
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Records the request, then shows a rationale dialog, asks the system for
     * WRITE_EXTERNAL_STORAGE, or, when already granted, sets the sound at once and clears the
     * record. A system prompt's answer arrives in onRequestPermissionsResult.
     */
    private void requestStorageAndSetSound(int requestCode, final int itemIndex) {
        pendingRequestType = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is wanted after an earlier denial; the dialog's OK then asks the system
            // using pendingRequestType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE: {
                                                ActivityCompat.requestPermissions(Audio39282.this,
                                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                  pendingRequestType);
                                                break;
                                            }
                                            case DialogInterface.BUTTON_NEGATIVE: {
                                                // Cancel, any other button, and dismissal all clear
                                                // the pending request.
                                                pendingRequestType = -1;
                                                pendingItemIndex = -1;
                                                break;
                                            }
                                            default: {
                                                pendingRequestType = -1;
                                                pendingItemIndex = -1;
                                                break;
                                            }
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                    }
                                });
            }
            else {
                // No rationale needed: ask directly with the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // permission has been granted, continue as usual
            switch(requestCode) {
                case PERMISSION_REQUEST_SAVE_RINGTONE: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SAVE_ALARM_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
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
     * Maps the request code to a sound type and sets it for pendingItemIndex if the first result
     * is granted. The pending request is cleared in every case, including unknown codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE: {
                // An empty grantResults counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_SAVE_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the request and explains why the write-settings permission is needed; OK opens the
     * system screen for this package, and onActivityResult continues from there.
     */
    private void requestWriteSettingsAndSetSound(int requestCode, final int itemIndex) {
        pendingRequestType = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Below API level M the permission needs no runtime grant, so true is returned; from M on
     * Settings.System.canWrite decides.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    /**
     * Called when a fetch ends: clears the task, then on the handler's thread closes the progress
     * dialog, fills the info fields from the item and any stream info, and shows the dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The != test compares references with the object empty() returns; any other
                    // info adds its lines.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Tune" give Radio, two line breaks,
                        // then Tune.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status shows as online. The lines that follow list
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                             getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                             getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                             getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                             getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are left blank, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The Analytics label records whether the stream URL had already been marked
                    // bad.
                    if (!isNewUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                }
            });
        }

    }
    /** The download listener's way into showTrackInfo. */
    static void access$2900(Audio39282 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /** Forgets the finished track info task. */
    static void access$4500(Audio39282 activity) {
        activity.trackInfoTask = null;
    }

    /** Shows a new track info dialog from its top. */
    static void access$4300(Audio39282 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Forgets the item whose track info was being fetched. */
    static void access$4700(Audio39282 activity) {
        activity.pendingTrackInfoItem = null;
    }

    /**
     * True for a non-null URL that differs from lastInvalidUrl; with nothing marked bad, any
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && !url.equals(lastInvalidUrl));
    }

    /**
     * Creates each dialog by id; the info dialog clears showingTrackInfo when closed with OK or
     * back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState reach into it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Indeterminate progress shown during a fetch; cancelling stops the task and removes
            // the dialog so it is built fresh next time.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface i) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before each showing. The info dialog fills each section or hides it when empty; the
     * progress dialog starts the fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to track_has_no_title.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View topLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description share one pattern: with text,
                    // heading, separator and text are shown; without it, all three are GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    topLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    topLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    topLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    topLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs on the view's queue after the new
                            // text has been applied.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // The pending item is read here. If it is null, for example after a cancelled
                // fetch, the progress dialog is removed and the failure shown.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams query the stream for its info; other items are read as an asset
                    // or a file by a background task.
                    if (item.type.isLiveStream()) {
                        // only query the stream if its URL has not already failed
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            // The listener built from this activity and the item receives the
                            // result.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio39282$16(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else {
                            // A stream URL already marked bad skips the query and shows the item's
                            // own title and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        Audio39282$17 listener = new Audio39282$17(this, item);
                        // An asset is opened as a file descriptor, under the playlist folder when
                        // one is set.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filepath = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "audio" and uri "t1.mp3" give "audio/t1.mp3".
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    filepath = audioFolder + "/" + filepath;
                                }
                                // openFd throws IOException if the path cannot be opened as an
                                // asset file descriptor, for example when it names no asset.
                                assetInfoTask.execute(getAssets().openFd(filepath));
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // On failure, the title and description are shown, so the
                                // progress dialog still closes.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio39282$18(this, item));
                                }
                            }
                        }
                        else {
                            // Items that are neither streams nor assets are read by URI through
                            // FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio39282$19(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Back from the write-settings screen: with the permission now granted and a request pending,
     * continue to the storage step; otherwise drop the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                    requestStorageAndSetSound(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Phone type NONE means no phone radio; if the telephony service is absent, the method reports
     * a phone rather than hiding the option.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            hasPhoneService = true;
        }

        return hasPhoneService;
    }

    /**
     * Checks in order: storage mounted, list present, valid index, not a live stream, and for
     * ringtones a phone radio. It then starts SetRingtoneService with the item, the list's folder
     * and the type; each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    /**
     * Returns the listening_to text for an item: the title with artist, year and album in
     * parentheses plus the URI for remote items, or the URI alone when there is no title. Example:
     * title T, artist A, album B, no year, local item: T (A, B).
     */
    private String buildNowPlayingText(AudioItem mediaItem) {
        String nowPlayingText = "";
        if (mediaItem != null) {
            String title = mediaItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = mediaItem.artist;
                String year = mediaItem.year;
                String album = mediaItem.album;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                if (hasArtist || hasYear || hasAlbum) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                        }
                    }
                    title += ")";
                }

                // title is non-empty here, so a space always comes before the URI.
                if (mediaItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += mediaItem.uri;
                }
                nowPlayingText = title;
            }
            else {
                // Without a title the URI stands alone, or the empty string if there is none; a
                // null item also gives the empty string, still wrapped in listening_to.
                String url = mediaItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = mediaItem.uri;
                }
                else {
                    nowPlayingText = "";
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Dispatches the control buttons. Play and pause go to the bound service; prev and next go to
     * the service when it plays this list, and otherwise move the list's own cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this list and starts at its current index, or at 0 without a
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio39282.this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39282_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39282");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio39282.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio39282.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    // isPlaylistPlaying is true only with a bound service, so audioService is
                    // non-null here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio39282.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio39282.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * With the refresh item present, expands its action view as the progress display; otherwise
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if present and drops any remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets every player control from the service. When the service plays this list it enables
     * seeking, sets maximum, position, labels, title and buttons, starts polling while playing,
     * and installs the seek listener; otherwise it shows a disabled zeroed bar, the no_track
     * title, and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when no view is cached, or statusText is null or
                    // no_track, so a title set by a broadcast, such as an error or a cleared
                    // title, is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // -1 from the service means unknown and shows as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Polling starts only while playing; progressUpdater then keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the label
                        // follows the thumb whenever the service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause is chosen from the service's playing flag.
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio39282_playlist.json if it is younger than the given age. The
     * reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long freshnessMillis) {
        Intent playlistIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.action.LOAD", null, this, Audio39282_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39282_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMillis);
        startService(playlistIntent);
    }

    /**
     * Puts the current list in the manager's static slot and asks it to write
     * Audio39282_playlist.json.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.action.SAVE", null, this, Audio39282_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39282_playlist.json");
        Audio39282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }


    /**
     * Shows pause instead of play only when asked and when this list is the one playing; otherwise
     * play is shown and pause hidden.
     */
    private void setPlayPauseVisible(boolean isPlayVisible) {
        boolean show = isPlayVisible && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor and keeps its drawable; SEQUENTIAL and any other
     * value reset the shuffle drawable with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable; OFF is
     * tinted with secondaryColor, both on-modes with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one cached Toast gets the text and is shown.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use and caches it; the text is dropped if the layout has no such
     * view.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the cached view is also what the blinker and
     * stopTitleBlink toggle.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the title state survives while
     * the view is missing or was dropped in onStop.
     */
    private void setTitleText(String value) {
        statusText = value;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Stops the blinker and leaves the time visible; without a cached currentTimeView nothing is
     * stopped.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the service onto newPlaylist. Both callers have already assigned newPlaylist to
     * playlist, so the matches check below compares the service's list with the new one. If the
     * service holds a different version of a matching list, its current track is carried over to
     * the new list. A service list that does not match at all is left as it is, and the method
     * returns without handing anything over. If the service holds no list, the new one is handed
     * over with no position to carry.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                // see if the service's playlist is an older version of this list
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // position the new list at the track the service is on, falling back to matching on URL
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if its item matches the service's
                    // current item; otherwise the item is looked up in the new list by indexOf,
                    // then by indexOfUri. Example: the item sat at index 4 in the old list and at
                    // 2 in the new one, so indexOf gives 2.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index not found, -1, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied onto the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            // This step is reached for a matching list or when the service had none. retryCount
            // 0 means the next play starts at the beginning of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and with
     * what the service plays, then redraws the list if anything changed. The activity field must
     * be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio39282 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;

            // Needs both the list and the cache service; otherwise it reports no change.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, the empty item is compared instead, so no track
                    // counts as current.
                    AudioItem currentPlayingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // go through the playlist and bring the cache states up to date
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentPlayingItem = item.isSameAs(currentPlayingItem);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A cached entry whose file is gone or whose storage is off loses
                                // its cached flag; a DOWNLOADED entry not yet flagged gets the
                                // flag if its file exists, or is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are downloaded when auto download is on; a
                                // PLAYING or STREAMING entry that is no longer this list's current
                                // track becomes STOPPED.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                          (!isPlaylistPlaying || !isCurrentPlayingItem)) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                }
                            }

                            // The current track is then marked STREAMING, PLAYING or PAUSED from
                            // the service's state, whether or not it was tracked before.
                            if (isPlaylistPlaying && isCurrentPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // go through the playlist and bring the cache states up to date
                    final int count = activity.playlist.size();
                    // Without a bound audio service only the file checks run; play states are left
                    // as they are.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A cached entry whose file is present needs no change.
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(key, false);
                                }
                                else {
                                    // Entries neither cached nor DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed because the task is an untyped AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread after the pass; redraws the rows only if a change was made and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    RecyclerView recyclerView = activity.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
