/*
 * Shows an audio playlist in a RecyclerView, binds to AudioService for playback and keeps the
 * player controls (play and pause buttons, seek bar, times, title, shuffle and repeat icons) in
 * step with the service. A plain playlist is built at once from four resource arrays. An
 * expandable one is loaded, expanded and saved by Audio39285_PlaylistManager, which hands
 * playlists over through a static holder and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. Receivers and the service binding are set up in onStart and
 * torn down in onStop, while shuffle and repeat choices live in shared preferences and are pushed
 * to both the activity's playlist and the service's. The list's context menu leads to a permission
 * chain for setting sounds, share and cache commands, and a track info dialog filled by background
 * tasks.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the player buttons and, passed three times to the
 * PlaylistAdapter constructor, also the adapter's context menu listener and row click listener.
 */
public class Audio39285 extends AndromoActivity implements android.view.View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Background task that reconciles the cache service's record for each playlist item with the
     * files on disk and with what the audio service is playing; it returns a Boolean telling
     * whether any record changed, and onPostExecute refreshes the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Captured in the constructor so doInBackground and onPostExecute reach the activity's
         * playlist, services and list through one reference.
         */
        Audio39285 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Both the playlist and a bound cache service are required; otherwise the loop is
            // skipped and the task reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With an audio service, playback status is reconciled too; the else branch below
                // only repairs the cached flags and the DOWNLOADED state.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A placeholder item stands in for null when the service plays some other
                    // playlist; every later use of isPlayingItem is also guarded by samePlaylist.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it part way through the playlist.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String filePath = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameAs(playingItem);
                        if (activity.audioCacheService.isTracked(filePath)) {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(filePath);
                            // An item flagged as cached loses the flag when caching is disabled or
                            // its file no longer exists under the cache service's path.
                            if (cacheitem.cached) {
                                if (!(isCacheEnabled && Audio39285.isCachedFile(activity, cacheitem.fileName))) {
                                    activity.audioCacheService.setFlag(filePath, false);
                                    changed = true;
                                }
                            } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheEnabled && Audio39285.isCachedFile(activity, cacheitem.fileName)) {
                                    activity.audioCacheService.setFlag(filePath, true);
                                } else {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the same cacheitem object fetched before the
                            // setFlag and setStatus calls above.
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // Queued items start downloading only when auto download is allowed,
                            // the item is downloadable and it is not a live stream; starting a
                            // download is not counted as a change.
                            if (isDownloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isPlayingItem)) {
                                activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service's state. When the service neither plays nor is paused, continue
                        // skips the change flag and leaves that item's state as it was.
                        if (samePlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the cached flag and DOWNLOADED state are
                    // checked; playback states are left untouched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String newUrl = audioItem.uri;
                        if (activity.audioCacheService.isTracked(newUrl)) {
                            CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(newUrl);
                            // Example: flagged, caching on and the file exists, so continue and no
                            // change; flagged but the file is gone, so the flag is cleared and the
                            // item counts as changed.
                            if (cacheItem2.cached) {
                                if (isCacheEnabled && isCachedFile(activity, cacheItem2.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(newUrl, false);
                            } else {
                                // Untracked or unflagged items in any state other than DOWNLOADED
                                // need nothing here and skip the change flag.
                                if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isCacheEnabled && isCachedFile(activity, cacheItem2.fileName)) {
                                    activity.audioCacheService.setFlag(newUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(newUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            // The boxed flag is what onPostExecute unboxes; it stays false when the loops never
            // ran.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean) obj;
            // Results of a cancelled task and results with no changes both leave the list alone;
            // otherwise the whole adapter is rebound, as single rows are not tracked.
            if (!isCancelled() && boolean1.booleanValue() && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Being an inner class, the task can only be created from an activity instance, which it
         * stores right away.
         */
        CacheSyncTask() {
            activity = Audio39285.this;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's own, a missing saved playlist triggers an expansion, and expansion errors stop
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Gives a freshly loaded playlist to the audio service. If the service's playlist is the
         * same list, the new object takes over the service's current track and playback state
         * first. If the service plays a different list, the method returns without touching the
         * service.
         */
        private void loadPlaylistInto(Playlist audioplaylist) {
            if (audioService != null && audioplaylist != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null) {
                    Playlist.sync();
                    // Callers assign the new list to the playlist field before calling, so this
                    // compares the service's playlist with the new list itself.
                    if (!currentServicePlaylist.matches(playlist)) {
                        if (currentServicePlaylist.isSamePlaylist(audioplaylist)) {
                            int trackIndex = currentServicePlaylist.getCurrentIndex();
                            // The stored index is checked again against the service's current
                            // item. Example: the service says index 3 but now plays another item,
                            // which is found at index 5 of the new list by object, or failing that
                            // by URI, so index 5 becomes current.
                            if (trackIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                AudioItem currentServiceItem = audioService.getCurrentItem();
                                int locatedIndex;
                                if (currentServiceItem != null) {
                                    locatedIndex = audioplaylist.indexOf(currentServiceItem);
                                    if (locatedIndex == -1) {
                                        locatedIndex = audioplaylist.indexOfUri(currentServiceItem.uri);
                                    }
                                } else {
                                    locatedIndex = -1;
                                }
                                trackIndex = locatedIndex;
                            }
                            // A located index of -1, or one past the new list's end, leaves the
                            // new list's current index as it was.
                            if (audioplaylist.isValidIndex(trackIndex)) {
                                audioplaylist.setCurrentIndex(trackIndex);
                            }
                        } else {
                            return;
                        }
                    }
                    // The playback state is copied so the new list object reports what the service
                    // is doing to whoever reads it.
                    audioplaylist.playbackState = audioService.getState();
                }
                // A service with no playlist at all reaches this line directly and simply takes
                // the new list.
                audioService.setPlaylist(audioplaylist);
                audioService.retryCount = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides whether the second push to the service below runs; set false when there is
            // no service or the service plays a different playlist.
            boolean updateService = true;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so a service whose playlist is null keeps
                // updateService true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored shuffle and repeat choices are read before the playlist is replaced,
                // so the user's choices carry over to the loaded list.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                // The manager passes the playlist through its static holder rather than through
                // the intent.
                Playlist loadedPlaylist = Audio39285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    loadPlaylistInto(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // The loaded list is written back to the playlist file at once through the
                    // manager.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Only after the UI has been refreshed is the blinking of the paused time
                    // started again.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no saved playlist, the playlist is expanded from the
                // resource arrays instead, which ends with a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                // No save is requested here: expandPlaylist already asks the manager to save after
                // expanding.
                Playlist newPlaylist = Audio39285_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    loadPlaylistInto(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist came back.
                stopRefreshSpin();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status extra must be the name of a PlaylistStatus constant; Enum.valueOf
                    // throws IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        // Save and load errors return without any UI change; only an expansion
                        // error has a spinner to stop.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's two result
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Turns the audio service's broadcasts into UI updates. Every broadcast is dropped unless the
     * service plays this activity's playlist, so playback of another list never drives these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must hold a PlaybackState name; a missing extra gives valueOf a
                // null name, which throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track prepares, the title shows the service's now playing text and
                    // the seek bar and current time start again from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the seek bar and time reset, and the title is cleared unless it
                    // already shows the no track text.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time, which the
                    // Stopped and Playing cases stop again.
                    case Paused:
                        setPlayPauseVisible(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is rebound so each row can show the new
                // state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // updatePlaybackUi sets from getDuration.
                    int extra = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(extra);
                    setCurrentTimeText(TimeFormatter.format(extra));
                }

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no track string. When the service is stopped and the
                // title shows something else, the title is cleared instead, matching the Stopped
                // case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String extra2 = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (extra2 != null) {
                    setTrackTitleText(extra2);
                }
            }
        }
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        // The ad helper is asked with the fixed key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39285_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final void setContentLayout()
    {
        // The layout must contain the recycler view, as onCreate uses it without a null check.
        setContentView(R.layout.audio_main);
    }

    /* Keys of the values stored in the instance state. */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Stores pendingItem; finding one on restore means a track info fetch was under way, and
     * onCreate then treats the dialog as showing.
     */
    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Vertical scroll offset of the track info dialog, read live from its scroll view when the
     * state is saved.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stores progressWhenReady, so a refresh spinner asked for before the menu existed still
     * starts after recreation.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Extras shared with AudioService: the track index to play and the player type, which this
     * activity always sends as 0.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI";
    /**
     * File name the playlist manager loads from and saves to for this activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio39285_playlist.json";
    /**
     * Path given to each playlist builder in this activity.
     */
    private static final String PLAYLIST_PATH = "Audio39285/playlist_341749_214224_39285";
    /**
     * 86,400,000 ms is 24 hours; it is the age limit passed to loadSavedPlaylist on a normal start
     * and in onRestart.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Ids for the managed dialogs shown through showDialog and built in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION_MANAGER = 50;

    /**
     * These values also serve as the permission request codes, so onRequestPermissionsResult can
     * tell which sound the request was for.
     */
    private static final int EVENT_TYPE_SET_RINGTONE = 1;
    private static final int EVENT_TYPE_SET_NOTIFICATION_SOUND = 2;
    private static final int EVENT_TYPE_SET_ALARM_SOUND = 3;

    /**
     * Sound type passed to SetRingtoneService; 1, 2 and 4 equal the platform's RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids. Each menu item's id holds the list position of its track, and
     * onContextItemSelected switches on the group.
     */
    private static final int CTX_MENU_SET_RINGTONE_OPTION_GROUP = 1;
    private static final int CTX_MENU_SET_NOTIFICATION_SOUND_OPTION_GROUP = 2;
    private static final int CTX_MENU_SET_ALARM_SOUND_OPTION_GROUP = 3;
    private static final int CTX_MENU_SHARE_SONG_OPTION_GROUP = 4;
    /**
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; onContextItemSelected also handles the download, play, stream, pause, stop, reset
     * and delete groups.
     */
    private static final int CTX_MENU_GROUP_TRACK_INFO = 6;
    private static final int CTX_MENU_STREAM_AND_CACHE_OPTION_GROUP = 11;
    private static final int CTX_MENU_DOWNLOAD_OPTION_GROUP = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD_OPTION_GROUP = 13;
    private static final int CTX_MENU_PLAY_OPTION_GROUP = 14;
    private static final int CTX_MENU_STREAM_OPTION_GROUP = 15;
    private static final int CTX_MENU_PAUSE_PLAYING_OPTION_GROUP = 16;
    private static final int CTX_MENU_STOP_PLAYING_OPTION_GROUP = 17;
    private static final int CTX_MENU_RESET_PROGRESS_OPTION_GROUP = 18;
    private static final int CTX_MENU_DELETE_CACHED_TRACK_OPTION_GROUP = 19;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers the receivers and before onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39285_activity_title);

        // The player controls are inflated into the stub so the other setup steps below can find
        // them.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated layout keeps the id of its own root.
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; setPlayPauseVisible looks them up again if they are still
        // null.
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        // Player control buttons
        View view;

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Gets a handle to the RecyclerView.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows do not change the recycler view's own size, so it skips re-measuring itself when
        // the adapter changes.
        mRecyclerView.setHasFixedSize(true);

        // Sets the layout manager for this RecyclerView.
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        boolean showingTrackInfo;

        // Restore path. The local showingTrackInfo also turns true when a pending fetch item was
        // saved, while the field keeps only the saved flag.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;

            lastInvalidUrl = savedInstanceState.getString(LAST_BAD7_KEY);

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            // Restore track information values
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title is shown again at once, before any service connection.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            showingTrackInfo = false;
        }

        // Get the intent that started the activity, perhaps with an explicit track to play
        Intent intent = getIntent();
        // Only a fresh start reads the auto play extra, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoStartPending = false;

        // While the PlaylistManager loads or expands the playlist, it is not built again here.
        boolean shouldLoadFromResources = !Audio39285_PlaylistManager.isLoadingOrExpanding(this);

        if (shouldLoadFromResources) {
            // Whether the playlist is expandable is judged from the track type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39285_track_types,
                R.array.Audio39285_track_files);

            if (playlistExpandable) {
                // Expandable playlists offer a refresh menu item.
                needRefreshAction = true;

                // Load an existing saved playlist if it's not too stale, unless restoring the track info
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    loadSavedPlaylist(DEFAULT_MAX_AGE_MILLISECS);
                } else {
                    loadSavedPlaylist(0);
                }
            }
            else {
                // A plain playlist is built at once from the file, title, description and type
                // arrays, with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio39285_track_files,
                        R.array.Audio39285_track_titles,
                        R.array.Audio39285_track_descriptions,
                        R.array.Audio39285_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences so the new list starts with
                // the user's last choices.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            // The manager is already loading or expanding; its broadcast will supply the playlist.
            // Only a fresh start recomputes the flags here; a restore keeps the saved ones.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39285_track_types,
                    R.array.Audio39285_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // When the menu does not exist yet, startRefreshSpin only sets progressWhenReady, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio39285_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
        	// The display rotation at creation is stored.
        	lastOrientation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the player controls. An argument of -1 derives the accent from the toolbar theme; any
     * other value is used as the accent directly. Play, pause, previous, next, title and both
     * times get the accent, while the shuffle and repeat icons get the secondary color.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            // No color was passed in, so derive the primary color from the current theme
            int primaryColorAttr = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            // 0 means the theme attribute did not resolve; accentColor then keeps its previous
            // value.
            if (primaryColorAttr != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryColorAttr));
            }
        }
        else
        {
            accentColor = primaryColor;
        }

        // The secondary color for the shuffle and repeat indicators is the toolbar theme's secondary
        // text color, or the accent itself when the attribute does not resolve.
        secondaryColor = accentColor;
        int secondaryColorAttr = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (secondaryColorAttr != 0)
        {
            // The accent is passed as the fallback for the secondary color.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryColorAttr), accentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            // updateShuffleIcon and updateRepeatIcon later switch these icons to the accent while
            // their mode is on.
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);

        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyColors(int primaryColor, int accentColor)
    {
        // -1 leaves the control bar background as it is; any other value paints it.
        if (primaryColor != -1)
        {
	        this.controlsColor = primaryColor;

	        LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
	        if (controls != null) {
	            controls.setBackgroundColor(this.controlsColor);
	        }
        }

        // The accent argument is forwarded, so -1 here also means colors taken from the theme.
        applyThemeColors(accentColor);
    }

    private static String getEventPrefix()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it.
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register local broadcast receivers
        if (audioReceiver == null) {
            // Each receiver is created and registered only once per start, as onStop nulls the
            // fields after unregistering them.
            IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // audioService is not cleared in onStop, so after a restart the UI is first drawn from the
        // previous reference until onServiceConnected runs again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists go back to the manager on restart; a plain playlist stays as
        // built.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39285_PlaylistManager.getStatus(this);
            // An expanded status expands the playlist again, a saved status reloads the file with
            // the 24 hour limit, and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DEFAULT_MAX_AGE_MILLISECS);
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

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // List scroll position and playback state are written every time the activity leaves the
        // foreground.
        savePlaybackState();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance when a
        // configuration change retains the activity.
        retainingConfig = false;
    }

    @Override
    public final void refreshAds()
    {
    	super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists go through the file, and only when the PlaylistManager does
        // not already save or expand it.
        if (playlistExpandable && !Audio39285_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            // cancel(true) interrupts the background loop, which also checks isCancelled between
            // items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            // Receivers are unregistered so no UI update arrives while the activity is stopped.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // Clearing seekBar also ends the progressUpdater loop, which checks the field before
        // posting itself again; updatePlaybackUi finds the view afresh.
        seekBar = null;

        // Any running spinner is collapsed; a manager still expanding restarts it through onCreate
        // or the next broadcast.
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            // A running track info task is cancelled so its listener does not post into a
            // destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (titleBlinker != null) {
            // The blinker is stopped before super.onDestroy so its runnable no longer toggles the
            // time view.
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is in progress; its presence on restore
        // reopens the track info flow.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD7_KEY, lastInvalidUrl);

        // Save whether or not to show track info
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while the dialog is showing;
        // otherwise the field's value stays unsaved.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        // Save track information
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // Restored in onCreate and shown again through setTrackTitleText.
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        /*
         * Launches a service to expand the playlist and save it afterwards.
         */
        Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39285_PlaylistManager.class);

        // No tracks are added here; the builder only carries path, modes and owner, and the
        // manager adds the tracks from the resource ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager takes this playlist from its static holder, so it must be set before
        // startService.
        Audio39285_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39285_track_files);
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39285_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39285_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39285_track_types);

        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch does
        // not save.
        serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpin();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and starts a requested
     * track. The adapter is created once and afterwards only has its playlist swapped.
     */
    private void updateAdapter()
    {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null)
        {
            // The activity is passed as context, context menu listener and click listener.
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39285));
        }
        else
        {
        	PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        	if (adapter != null)
        	{
                adapter.setPlaylist(playlist);
        	}
        }

        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // listIndex is the first fully visible row written by savePlaybackState; 0 when
            // nothing was saved.
            int firstVisibleItem = pref.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        /* Start a requested track, or the first track when an automatic start is pending. */
        if (playlist != null && audioService != null)
        {
            // A requested track starts only when the service is stopped, or paused on another
            // playlist. Example: AutoPlayTrack 4 while the service is paused on this same list
            // plays nothing, and the index is still cleared to -1.
            if (autoPlayTrackIndex >= 0) {
            	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoStartPending) {
                    // Without a request or a pending auto start nothing plays.
                    return;
                }
            	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Runs only when the service and playlist both exist; otherwise any pending auto start
            // survives for onServiceConnected.
            autoStartPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; RecyclerView uses -1 as NO_POSITION.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventPrefix();
        getString(R.string.Audio39285_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39285");
    }

    /**
     * Makes the given index current, hands the playlist to the service and sends a play command
     * with that index. If the service is not bound, the same intent is also used to bind, and the
     * UI is updated later in onServiceConnected.
     */
    private void playTrackAt(int positionToPlay) {
        if (playlist != null) {
            // The index is set even when no service is available, so the selection moves anyway.
            playlist.setCurrentIndex(positionToPlay);
        }

        // mRecyclerView must be non-null here; the item comes from the adapter rather than the
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem newItem = adapter != null ? (AudioItem) adapter.getItem(positionToPlay) : null;

        if (newItem != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.retryCount = 0;
        	// Auto resume is turned off whenever a track is chosen by hand.
        	audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, positionToPlay);
            startService(intent);

            /* Reset the title view before the new track starts */
            trackTitleView = null;

            // After binding, the method returns early because audioService may still be the stale
            // reference.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
    	// A named preference file, separate from the activity-private getPreferences file that
    	// holds the list position.
    	return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /* Sets repeat mode for the current playlist */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
    	// The service, the activity's playlist, the icon and the stored preference all get the new
    	// mode.
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(mode);
    	}

    	if (playlist != null)
    	{
    		playlist.repeatMode = mode;
    	}
    	this.updateRepeatIcon(mode);

		// Store the user's most recent choice
    	SharedPreferences pref = this.getAudioPreferences();
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
	    		editor.putString("REPEAT_MODE", mode.name());
	    		// commit writes synchronously, so the next getRepeatMode sees the new value.
	    		editor.commit();
    		}
    	}

    	// Menu choices pass null and show no toast; the repeat icon passes a message.
    	if (message != null && message.length() > 0) {
        	showToast(message);
    	}
    }

    /* Sets shuffle mode for the current playlist and the service's playlist */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

    	if (playlist != null) {
    		playlist.shuffleMode = mode;

			// Only SHUFFLE reorders the activity's list; SEQUENTIAL sets the mode with no
			// reordering call here.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
    	}

    	Playlist updatablePlaylist;
    	if (audioService != null)
    	{
    		updatablePlaylist = audioService.getPlaylist();
    	} else {
    		updatablePlaylist = null;
    	}

    	if (updatablePlaylist != null) {
    		updatablePlaylist.shuffleMode = mode;
			// The service's list is shuffled separately unless hasSameOrder already reports the
			// activity's order; with no activity playlist it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !updatablePlaylist.hasSameOrder(playlist) : true)) {
				updatablePlaylist.shuffle();
			}
    	}

		this.updateShuffleIcon(mode);

		// Store the user's most recent choice
    	SharedPreferences pref = this.getAudioPreferences();
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
	    		// Stored under PLAYLIST_MODE, which getShuffleMode reads back.
	    		editor.putString("PLAYLIST_MODE", mode.name());
	    		editor.commit();
    		}
    	}

    	if (message != null && message.length() > 0) {
        	showToast(message);
    	}
    }

    /**
     * Resolves the repeat mode: the stored preference first, then the playlist's, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = null;
    	SharedPreferences pref = this.getAudioPreferences();
    	if (pref != null) {
    		// With OFF as the getString default, mode is null below only when the preferences
    		// object is null; a stored text that names no constant makes valueOf throw.
    		mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}

    	if (mode == null) {
			if (playlist != null) {
    	           mode = playlist.repeatMode;
    		} else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		} else {
    			mode = Playlist.RepeatMode.OFF;
    		}
		}

    	return mode;
    }

    /**
     * Resolves the shuffle mode the same way as getRepeatMode, with SEQUENTIAL as the final
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = null;
    	SharedPreferences pref = this.getAudioPreferences();
    	if (pref != null) {
    		// SEQUENTIAL is the default for a missing key, so the fallback below runs only when
    		// the preferences object is null.
    		mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}

    	// Without a stored mode, use the playlist's or the service's, else the default
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}

    	return mode;
    }

    private void savePlaybackState() {
        if (mLayoutManager != null) {
            // Returns -1 when no row is fully visible, for instance on an empty list; that case
            // stores 0.
            int firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                    	// Player state and current track are stored only when a playlist exists;
                    	// the list position is stored either way.
                    	editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item as an action item if it's configured that way
        if (shareOptionVisible) {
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

        // Only expandable playlists keep the refresh item, which the spin helpers use as the
        // progress indicator.
        if (needRefreshAction)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);

            // progressWhenReady is set when startRefreshSpin ran before the menu existed.
            if (progressWhenReady)
            {
            	startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Check marks are set from the stored modes each time the menu opens, so they follow icon
    	// taps as well.
    	MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    	if (submenuItem != null)
    	{
    		SubMenu shuffleSubmenu = submenuItem.getSubMenu();

    		if (shuffleSubmenu != null)
    		{
    			// Only SEQUENTIAL maps to the off item; any other shuffle mode checks the on item.
    			MenuItem mode = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
    					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

    			if (mode != null)
    			{
    				mode.setChecked(true);
    			}
    		}
    	}

    	submenuItem = menu.findItem(R.id.repeat_mode);
    	if (submenuItem != null)
    	{
    		SubMenu repeatSubmenu = submenuItem.getSubMenu();

    		if (repeatSubmenu != null)
    		{
    			int modeId = R.id.repeat_mode_off;
    			Playlist.RepeatMode currentMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS pick their items; every other mode keeps the off item.
                switch (currentMode) {
                    case ONE_TRACK:
                    	modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                    	modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

    			MenuItem mode = repeatSubmenu.findItem(modeId);

    			if (mode != null)
    			{
    				mode.setChecked(true);
    			}
    		}
    	}

    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved first, then the manager rebuilds the playlist, and the
            // refresh is recorded in analytics.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio39285_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39285");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.share:
                /* Share the currently playing song. If no song is playing,
                 * share the currently-selected song. */

                String postMessage = "";

                // The message uses the service's now playing text, skipping empty text and the no
                // track string, plus the track URI for remote items. Example: text "Intro" of a
                // remote item gives the listening_to string with "Intro", a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                	String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    	postMessage = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem postItem = audioService.getCurrentItem();
                    if (postItem != null && postItem.isRemote()) {
                        if (postMessage.length() > 0) {
                            postMessage += " ";
                        }
                        postMessage += postItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Build the message from the selected item
                    postMessage = buildListeningToText(playlist.getCurrentItem());
                }

                // Last fallback: the name ListNames gives for currentTrackIndex.
                if (postMessage.length() == 0) {
                    // No song selected
                    postMessage = getString(R.string.listening_to,
                    		ListNames.getName(this, currentTrackIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, postMessage);

                // Uses a plain text ACTION_SEND, so the system offers apps that accept shared
                // text.
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for the shuffle items, so the base class also receives them.
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;

            case R.id.repeat_mode_all:
            	// Repeat items are handled only when a playlist exists; otherwise they fall
            	// through to the base class.
            	if (playlist != null)
            	{
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
            	}
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null)
            	{
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
                	handled = true;
                }
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	handled = true;
            	}
            	break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and is playing this activity's playlist; it gates
     * receivers, seeking and the play and pause buttons.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null
        		&& playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        // Invalid positions leave the menu empty.
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }

        AudioItem currentItem = playlist.getItem(listIndex);

        if (currentItem != null) {
        	// The track's list position becomes each item's id, which onContextItemSelected reads
        	// back.
        	menu.setHeaderTitle(currentItem.title);
        	menu.add(CTX_MENU_GROUP_TRACK_INFO, listIndex, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also needs a phone radio; with the allow flags as initialised below,
        // only the track info and share items appear.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CTX_MENU_SET_RINGTONE_OPTION_GROUP, listIndex,
                    Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CTX_MENU_SET_NOTIFICATION_SOUND_OPTION_GROUP, listIndex,
                    Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CTX_MENU_SET_ALARM_SOUND_OPTION_GROUP, listIndex,
                    Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CTX_MENU_SHARE_SONG_OPTION_GROUP, listIndex,
                    Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem currentItem;

        // The item id holds the list position of the track
        int position = menuItem.getItemId();

        // An id of -1 carries no position and goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;

        switch (menuItem.getGroupId()) {
            case CTX_MENU_SET_RINGTONE_OPTION_GROUP:
                if (ringtoneAllowed) {
                    // When the app may already change system settings, only the storage permission
                    // remains; otherwise the settings screen is shown first.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(EVENT_TYPE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(EVENT_TYPE_SET_RINGTONE, position);
                    }
                }
                break;

            case CTX_MENU_SET_NOTIFICATION_SOUND_OPTION_GROUP:
                if (notificationAllowed) {
                	if (canWriteSettings()) {
                        requestStoragePermissionThenSet(EVENT_TYPE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsThenSet(EVENT_TYPE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CTX_MENU_SET_ALARM_SOUND_OPTION_GROUP:
                if (alarmAllowed) {
                	if (canWriteSettings()) {
                        requestStoragePermissionThenSet(EVENT_TYPE_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsThenSet(EVENT_TYPE_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case CTX_MENU_SHARE_SONG_OPTION_GROUP:
                if (shareAllowed) {
                    if (playlist != null) {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            // buildListeningToText gives the title with album, artist, year and a
                            // remote URI; the check below swaps in the ListNames fallback for an
                            // empty result.
                            String postMessage = buildListeningToText(currentItem);
                            if (postMessage.length() == 0) {
                                // No song selected
                                postMessage = getString(R.string.listening_to,
                                		ListNames.getName(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, postMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CTX_MENU_PLAY_OPTION_GROUP:
            case CTX_MENU_STREAM_OPTION_GROUP:
                // Play and stream share one path through playTrackAt.
                playTrackAt(position);
                getEventPrefix();
                getString(R.string.Audio39285_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39285");
                break;

            case CTX_MENU_DOWNLOAD_OPTION_GROUP:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    // Downloads need a downloadable item that is not a live stream; without a
                    // bound cache service a DOWNLOAD command with autoplay off is started instead.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, currentItem.uri);
                            serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CTX_MENU_STREAM_AND_CACHE_OPTION_GROUP:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent: intents that differ only in
                        // extras would otherwise resolve to the same PendingIntent and overwrite
                        // each other.
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;

                        // Intent that starts playback once the download is done
                        Intent postDownloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null,
                                this, AudioService.class);

                        postDownloadIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        postDownloadIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (currentPlaylist != null) {
                            postDownloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        postDownloadIntent.putExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39285_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            postDownloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE",
                                    title);
                        }

                        Intent loadIntent = Audio39285_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        postDownloadIntent.putExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags 0 create the PendingIntent or return the existing one for the same
                        // request code and intent.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                requestId, postDownloadIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD command carries autoplay true and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentItem.uri, false, true,
                                        pendingPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, currentItem.uri);
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);

                                startService(serviceIntent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio39285_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39285");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CTX_MENU_CANCEL_DOWNLOAD_OPTION_GROUP:
                if (playlist != null && audioCacheService != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            case CTX_MENU_PAUSE_PLAYING_OPTION_GROUP:
                // Pause and stop act only on the current item of the playlist the service is
                // playing; other rows do nothing.
                if (audioService != null && playlist != null
                		&& playlist.isSamePlaylist(audioService.getPlaylist())
                		&& playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CTX_MENU_STOP_PLAYING_OPTION_GROUP:
                if (audioService != null && playlist != null
                		&& playlist.isSamePlaylist(audioService.getPlaylist())
                		&& playlist.isCurrentIndex(position))
                {
                	audioService.retryCount = 0;
                	audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case CTX_MENU_RESET_PROGRESS_OPTION_GROUP:
            	if (audioService != null && playlist != null)
                {
                    boolean changed = false;

            		// For the playing item the player also seeks to 0; for any other item only the
            		// stored progress is set to 0, which needs a bound cache service.
            		if (playlist.isSamePlaylist(audioService.getPlaylist())
                		&& playlist.isCurrentIndex(position))
            		{
            			audioService.retryCount = 0;
            			audioService.setAutoResume(false);
                    	audioService.seekTo(0);
                    	if (audioCacheService != null)
                    	{
                    		audioCacheService.setProgress2(playlist.getUri(position), 0);
                    	}

                    	changed = true;
            		}
            		else if (audioCacheService != null)
            		{
            			audioCacheService.setProgress2(playlist.getUri(position), 0);
            			changed = true;
            		}

                	// The list is rebound only after a reset actually happened.
                	if (changed)
                	{
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                	}
                }
                break;

            case CTX_MENU_DELETE_CACHED_TRACK_OPTION_GROUP:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem != null) {
                        // A bound cache service deletes directly; otherwise the DELETE command
                        // below does it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(currentItem.uri);
                        } else {
                            /*
                             * The cache service may not be bound, so start a
                             * command to do the job instead.
                             */
                            Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI,
                                    currentItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CTX_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for DIALOG_GET_TRACK_INFO,
                        // which reads pendingItem.
                        pendingItem = currentItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /*
     * Permission requests: setting a ringtone needs both WRITE_SETTINGS
     * and storage access.
     */

    private void requestStoragePermissionThenSet(int ringtoneType, int position)
    {
        // The type and position are kept in fields for the dialog, permission and settings
        // callbacks; -1 in both means nothing is pending.
        this.pendingRequestType = ringtoneType;
        this.pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog shows only when the platform asks for one; otherwise the
            // permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending event type, read from
                                        // the field when OK is pressed.
                                        ActivityCompat.requestPermissions(
                                                Audio39285.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingRequestType
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling clears the pending request so a
                                        // later result cannot use it.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        ringtoneType
                );
            }
        } else {
            // Permission has been granted; set the file as a sound

            switch (ringtoneType) {
                case EVENT_TYPE_SET_RINGTONE:
                    setAsSound(position, RINGTONE_TYPE_RINGTONE);
                    break;

                case EVENT_TYPE_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;

                case EVENT_TYPE_SET_ALARM_SOUND:
                    setAsSound(position, RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; a back
     * press goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the event type given to requestPermissions. Example: ringtone on row 7
     * requests with code 1; on grant setAsSound(7, 1) runs. A denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case EVENT_TYPE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is not kept in the instance state; after recreation it
                    // holds -1 and setAsSound reports the could-not-get-item toast.
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case EVENT_TYPE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case EVENT_TYPE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always shows the explanation first; OK opens the system write settings page, and
     * onActivityResult continues the chain.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, final int position)
    {
        this.pendingRequestType = ringtoneType;
        this.pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the page for this app
                                // opens directly.
                                writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION_MANAGER);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks whether the app may change system settings (Android M and later).
     */
    private boolean canWriteSettings()
    {
        // Write settings needs the user's grant from API 23 on; older versions always allow it.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /*
     * HELPER METHODS
     */
	void loadTrackInfo(final AudioItem item,
        final ShoutcastInfo shoutcastInfo) {

        // Called from a task's listener. The task and pending item are cleared at once so a
        // recreated activity does not restart the fetch, and the UI work is posted to the main
        // thread handler.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide progress dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Load track information
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // The song title from the stream, when present, goes below the track title
                        // after two line breaks. Example: "Intro", separator, separator, "Song B".
                        String genre = shoutcastInfo.getSongTitle();
                        if (genre.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + genre;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status non-zero shows online; the following lines show listeners, peak,
                        // maximum and bitrate from the formatted strings.
                        trackInfoShoutcast = getString(
                                shoutcastInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Author (Artist)
                    trackInfoArtist = "";

                    // Group (Album)
                    trackInfoAlbum = "";

                    // Date (Year)
                    trackInfoYear = "";

                    // Description
                    trackInfoDescription = item.description;

                    // Each new fetch opens the dialog at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the URL differs from the last one
                    // whose fetch failed.
                    if (isUrlChanged(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info",
                                "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info",
                            "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL stored by the last failed fetch; true otherwise.
     */
    private boolean isUrlChanged(String url) {
        return url != null && !url.equals(lastInvalidUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                // The progress dialog is indeterminate; cancelling it cancels the running task and
                // drops the pending item so nothing is shown later.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;

            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                            	// Closing the dialog either way clears the flag, so the dialog is
                            	// not reopened after recreation.
                            	showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                            	showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filling is skipped unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Load the cached track information
            TextView infoText;
            View infoHeading;
            View infoBar;

            // Title
            infoText = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (infoText != null) {
                // An empty title shows the no title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    infoText.setText(trackInfoTitle);
                } else {
                    infoText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Author (Artist)
            infoHeading = trackInfoView.findViewById(R.id.artist_heading);
            infoBar = trackInfoView.findViewById(R.id.artist_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section's heading, divider line and text are shown together when its value is
            // non-empty and hidden together otherwise; the same pattern repeats for album, year,
            // stream status and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoArtist);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            // Group (Album)
            infoHeading = trackInfoView.findViewById(R.id.album_heading);
            infoBar = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoAlbum);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            // Date (Year)
            infoHeading = trackInfoView.findViewById(R.id.year_heading);
            infoBar = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoYear);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            // Stream status
            infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            infoBar = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoShoutcast);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }

            // Description
            infoHeading = trackInfoView.findViewById(R.id.description_heading);
            infoBar = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.VISIBLE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(trackInfoDescription);
                    infoText.setVisibility(View.VISIBLE);

                    // The scroll restore is posted so it runs after layout; it happens only when a
                    // description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (infoHeading != null) {
                    infoHeading.setVisibility(View.GONE);
                }
                if (infoBar != null) {
                    infoBar.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the fetch for the item chosen in the context menu; a null item only dismisses
            // the progress dialog.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch stream info unless their URL failed last time, in which case
                // the dialog opens straight away with no stream status.
                if (item.type.isLiveStream()) {
                    if (isUrlChanged(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                loadTrackInfo(item, info);
                            }

                            public void onError(Exception ex) {
                                // Show the track information even without stream status
                                loadTrackInfo(item, ShoutcastInfo.empty());
                            }

                            public void onCancel() {
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(new Audio39285$16(this, item));
                        infoTask = task;
                        // The URL is the task's only argument; the task is kept in infoTask so
                        // cancel and destroy can stop it.
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata info) {
                    	// Null metadata is handled as an error.
                    	if (info == null) {
                    	    onError(null);
                    	    return;
                    	}
                    	infoTask = null;
                    	pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    // Artist, album and year come from the metadata; title and
                                    // description still come from the playlist item.
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);

                                    if (isUrlChanged(item.uri)) {
                                        Analytics.trackEvent("Audio",
                                                "Show Track Info", "Valid 7.html");
                                    } else {
                                        Analytics.trackEvent("Audio",
                                                "Show Track Info", "Invalid 7.html");
                                    }
                                }
                            });
                        }
                    }

                    public void onError(Exception ex) {
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);

                                    // The failed URL is remembered so isUrlChanged picks the
                                    // invalid label and a live stream skips the network fetch next
                                    // time.
                                    lastInvalidUrl = item.uri;

                                    Analytics.trackEvent("Audio",
                                            "Show Track Info", "Error");
                                }
                            });
                        }
                    }

                    public void onCancel() {
                    }
                };

                // Asset items are read through an asset file descriptor; other items go to
                // FileInfoTask by URI.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = item.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset path unless it is null or empty.
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3".
                        String assetPath = dir != null && !"".equals(dir) ? dir + "/" + url : url;

                        // openFd throws for assets stored compressed; the catch below shows the
                        // title and description only and records the URL as failed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            // The URL is marked failed before the posted runnable runs.
                            lastInvalidUrl = item.uri;
                            handler.post(new Audio39285$18(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is removed and a toast says so.
            if (handler != null) {
                handler.post(new Audio39285$19(this));
            }
            // The null item case is still recorded in analytics.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Returning from the settings page continues to the storage step only if writing is now
        // allowed and a request is still pending; otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION_MANAGER) {
        	if (canWriteSettings())
        	{
        		if (this.pendingRequestType != -1 && pendingTrackIndex != -1)
        		{
        			requestStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
        		}
        	}
        	else
        	{
        		pendingRequestType = -1;
                pendingTrackIndex = -1;
        	}
        }

        // The base class receives every result, including this one.
        super.onActivityResult(requestCode, responseCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone; PHONE_TYPE_NONE marks a device
        // without a radio.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone has a phone radio; then SetRingtoneService
     * receives the item, the folder and the sound type.
     */
    private void setAsSound(int position, int categoryTinyId)
    {
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Unable to get external storage; can't save data
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(categoryTinyId)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid position, including -1, gives a null item and the could-not-get-item
            // toast.
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(categoryTinyId)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!hasTelephony()
                            && categoryTinyId == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
                            categoryTinyId);

                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three sound type constants are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int categoryTinyId)
    {
        String name;
        switch (categoryTinyId) {
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + categoryTinyId);
        }

        return name;
    }

    /**
     * Builds the share text. With a title, album, artist and year follow in parentheses, separated
     * by commas. Example: "Intro", album "Live", artist "Band" gives "Intro (Live, Band)", and a
     * remote item adds a space and its URI. Without a title the URI alone is used, and the result
     * is always wrapped in the listening_to string.
     */
    private String buildListeningToText(AudioItem audioItem) {
    	String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
            	nowPlayingText = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                	nowPlayingText += " (";
                    if (hasAlbum) {
                    	nowPlayingText += album;
                        if (hasArtist) {
                        	nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                        	nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                    	nowPlayingText += artist;
                        if (hasYear) {
                        	nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                    	nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                    	nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                	nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands over the playlist and plays its current index, or 0 when there is
                    // no playlist.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                    	audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());

                        // Play the current song of the playlist
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null
                                ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        startService(intent);

                        getEventPrefix();
                        getString(R.string.Audio39285_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39285");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When this playlist is playing, the service moves to the previous track.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        break;
                    }

                    /* If this playlist isn't playing, just move its selection back one track. */
                    if (playlist != null) {

                        // Otherwise only the selection moves back, and the list is rebound to show
                        // it.
                        playlist.previous();

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                	if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        break;
                    }

                	/* If this playlist isn't playing, just move its selection forward one track. */
                    if (playlist != null) {

                        // The move is marked MANUAL, as a button tap started it.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                	// The icon toggles between SEQUENTIAL and SHUFFLE; any other mode switches to
                	// SEQUENTIAL.
                	Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
					break;
                }

                case R.id.indicator_repeat:
                {
                	Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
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
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

	/**
	 * With a menu item the spinner shows at once and the pending flag clears; before the menu
	 * exists, the flag records the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
	}

	/**
	 * Collapses the refresh item's action view when the menu exists and always clears the pending
	 * flag.
	 */
	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

		progressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. The seek bar is looked up again on each call because
	 * onStop clears it, and without one in the layout nothing happens.
	 */
	private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: enable seeking, set the maximum from the duration, show position and
            // times, and refresh the title when it is missing or shows no track.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0 and "0:00"; a duration
                    // of -1 shows "0:00" the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, the progress updater first runs one second later and
                        // reposts itself from there.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // audioService is non-null here because the branch required it.
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            // Inactive branch: the controls reset to a disabled, no track state and the list is
            // rebound.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
	}

	/**
	 * Asynchronous: the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit
	 * travels as an extra.
	 */
	private void loadSavedPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.action.LOAD", null, this,
                Audio39285_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent
                .putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
	}

	private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.action.SAVE", null, this,
                Audio39285_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist manager service takes the playlist to save from here
        Audio39285_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager reads the playlist from the static holder set just above, so that step must
        // come first.
        startService(saveIntent);
	}

	private void setPlayPauseVisible(boolean visible) {
		// Show the pause button only while this playlist is playing

		visible = visible && isPlaylistActive();

		// Exactly one of play and pause is visible after this method runs, where the buttons
		// exist.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    	ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

    	if (button != null) {
    		// SHUFFLE keeps the current drawable and uses the accent; every other mode resets the
    		// drawable and uses the secondary color.
    		switch (shuffleMode) {
	            case SEQUENTIAL:
	            	Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
	            	button.setImageDrawable(drawable);
	            	button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case SHUFFLE:
	            	button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
			    	break;
	            default:
	            	drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
	            	button.setImageDrawable(drawable);
			    	button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			    	break;
			}
    	}
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    	ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (indicator != null) {
    		// ONE_TRACK has its own icon; ONE_TRACK and ALL_TRACKS use the accent and OFF the
    		// secondary color.
    		switch (repeatMode) {

	            case OFF:
	            	Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	            	indicator.setImageDrawable(drawable);
	            	indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
	            	break;

	            case ONE_TRACK:
	            	drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
	            	indicator.setImageDrawable(drawable);
	            	indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	                break;

	            case ALL_TRACKS:
	            	drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	            	indicator.setImageDrawable(drawable);
	            	indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	            	indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	            	break;

	            default:
	            	drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	            	indicator.setImageDrawable(drawable);
	            	indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
	            	break;
	    	}
    	}
	}

    private void updateModeIcons() {
        // Both icons are drawn from the stored preferences.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /* Shows a small toast message */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
        	// One Toast is kept and reused, so quick taps replace the text instead of queueing new
        	// toasts.
        	if (toast == null)
        	{
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}

        	if (toast != null)
        	{
        		toast.setText(message);
            	toast.show();
        	}
        }
	}

	/* Time display of the player controls */

    private void setTotalTimeText(String timeString) {
    	// The view is looked up lazily and cached in a field.
    	if (totalTimeView == null)
		{
    		totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
		    totalTimeView.setText(timeString);
		}
    }

    private void setCurrentTimeText(String timeString) {
    	if (currentTimeView == null)
		{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
    }

    /* Title display of the player controls */

    private void setTrackTitleText(String titleString) {

    	// The text is stored even without a view, because it is saved in the instance state and
    	// compared with the no track string elsewhere.
    	statusText = titleString;

    	if (trackTitleView == null)
		{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

    private void startTitleBlink() {
    	// The blinker hides and shows the current time view in turns.
    	if (titleBlinker != null) {
    		titleBlinker.start();
    	}
	}

    private void stopTitleBlink() {
    	// Stopping needs the current time view, which is then left visible so the time does not
    	// stay hidden mid-blink.
    	if (titleBlinker != null && currentTimeView != null) {
    		titleBlinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
	}

    private void resetSeekBar() {
        // Looked up again when onStop has cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /*
     * GLOBALS
     */
    private View trackInfoView;
    /**
     * The track info fields hold the dialog contents between a fetch and onPrepareDialog, and they
     * are saved in the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The item whose info is being fetched; null when no fetch is pending.
	 */
	AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * volatile so a write on one thread is seen by reads on any other.
     */
    volatile String lastInvalidUrl;
    private boolean playlistExpandable;
    /**
     * Checked in updateAdapter and onServiceConnected; playback of track 0 starts only while it is
     * true.
     */
    private boolean autoStartPending;
    private boolean retainingConfig;

 	protected RecyclerView mRecyclerView;
 	protected LinearLayoutManager mLayoutManager;

    private int lastOrientation = -1;
    /**
     * Null until the menu is created, and also when the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;      // Action bar item that shows the refresh progress

    boolean showingTrackInfo;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * May be replaced by the service's own list object in onServiceConnected, so both then share
     * one instance.
     */
    private Playlist playlist;
    private MetadataLoader pendingInfoLoader;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Index given to ListNames for the share fallback text.
     */
    int currentTrackIndex = -1;

    /**
     * -1 in either field means no sound request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private int controlsColor;
    /**
     * Initial colors used until applyThemeColors resolves a theme color.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested marks a bind call that
     * has not yet been undone in onStop.
     */
    private boolean serviceBound = false;
    // Whether a bind to the audio service has been requested
    private boolean serviceBindRequested = false;

    /**
     * Flags that decide which context menu items appear and which selections are acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;

    /**
     * Current phase of the blinking time; flipped by the blinker on each tick.
     */
    private boolean titleBlinkOn = false;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread, so posted runnables touch views on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track requested by the launching intent; -1 when none or once it has been handled.
     */
    private int autoPlayTrackIndex = -1;

    // Connection to the audio service, so the UI can follow and control playback
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname,
		        IBinder ibinder) {
		    // The service object comes from the binder's serviceRef and may be null; the later
		    // steps check for it.
		    audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
		    serviceBound = true;

		    // The UI is redrawn first, then the blink resumes for a paused service playing this
		    // list.
		    updatePlaybackUi();

		    if (audioService != null && isPlaylistActive()
		            && audioService.getState() == AudioService.PlaybackState.Paused) {
		        startTitleBlink();
		    }

		    if (playlist != null && audioService != null) {
		    	Playlist audioServicePlaylist = audioService.getPlaylist();
		    	// A service list that is the same playlist replaces the activity's list object, so
		    	// indices and state are shared. A service with no list or an empty one receives
		    	// the activity's list. A different non-empty list is left alone.
		    	if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
		    		// If the playlists match, show the one the service is playing
		    		if (playlist.isSamePlaylist(audioServicePlaylist)) {
		    			playlist = audioServicePlaylist;
		    			audioService.retryCount = 0;
		    			audioService.setAutoResume(false);
		    			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		    			if (adapter != null)
		    			{
		    				adapter.setPlaylist(audioServicePlaylist);
		    			}
		    		}
		    	} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

		    	// Same auto play rule as updateAdapter: only when stopped, or paused on another
		    	// list; the request is consumed either way.
		    	if (autoPlayTrackIndex >= 0) {
		    		if (audioService.isStopped() || (audioService.isPaused()
		    				&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
		    			playTrackAt(autoPlayTrackIndex);
		    		}
		    		autoPlayTrackIndex = -1;
		    		autoStartPending = false;
		    	} else if (autoStartPending) {
		    		playTrackAt(0);
		    		autoStartPending = false;
		    	}
		    }

		    // Icons are drawn from the stored modes once the service is known.
		    updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
		    // Only the flag changes; audioService keeps its last reference.
		    serviceBound = false;
		}
    };

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
		    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		    cacheBound = true;

		    // The cache file is switched before the merge below runs.
		    audioCacheService.changeFile("audio_cache.dat");

		    // Merge this activity's old cache into the shared one
		    audioCacheService.mergeAndDelete("Audio39285_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
		    cacheBound = false;
		    // The pending loader is dropped together with the connection.
		    pendingInfoLoader = null;
		}
    };

    /* Blinks the current time while playback is paused */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
        	if (currentTimeView != null) {
	            if (titleBlinkOn) {
	            	currentTimeView.setVisibility(View.VISIBLE);
	            } else {
	            	currentTimeView.setVisibility(View.INVISIBLE);
	            }

	            titleBlinkOn = !titleBlinkOn;
        	}
        }
    });

    /**
     * Moves the seek bar and time label once a second while playing. It stops reposting when
     * playback stops, when onStop clears seekBar, or when there is no service.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public final void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
		    		int position = audioService.getPosition();

		    		if (position != -1) {
		    			seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.format(position));
		    		} else {
		    			// A position of -1 goes to the seek bar as is; the platform's ProgressBar
		    			// clamps it to 0.
		    			seekBar.setProgress(position);
		    			setCurrentTimeText("0:00");
		    		}

		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressUpdater, 1000L);
		    		}
    			}
    		}
    	}
    };

    /**
     * Non-null only between onStart and onStop, which create and clear them.
     */
    AudioServiceReceiver audioReceiver;
    SetRingtoneReceiver ringtoneReceiver;
    PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the player connection completes; cleared in onDestroy.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name; used by CacheSyncTask.
     */
    private static boolean isCachedFile(Audio39285 activity, String fileName) {
    	return activity.audioCacheService != null && fileName != null && fileName.length() > 0
    			&& new File(activity.audioCacheService.getFilePath(fileName)).exists();
	}
}
