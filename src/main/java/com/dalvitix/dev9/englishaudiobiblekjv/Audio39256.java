/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and keeps that screen in step with a bound AudioService and AudioCacheService.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Audio39256_PlaylistManager to load or expand it; the answer comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds the playback service and registers three local receivers,
 * and onStop saves, unbinds and unregisters them. When the service connects, the activity either
 * adopts the service's matching playlist or hands its own over, and then AudioServiceReceiver
 * broadcasts drive the seek bar, time labels, title and buttons. Track context menus open a
 * two-stage track info dialog, start cache downloads or deletes, and set a track as a system sound
 * after a write-settings then storage-permission chain, with currentPlaylist, audioService and the
 * pending request fields shared across all these paths.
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
import android.media.MediaMetadataRetriever;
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
 * Receives its own control-button clicks plus item clicks and item context-menu callbacks from
 * PlaylistAdapter, so every user action on the list or the control bar is routed back into this
 * activity's methods.
 */
public class Audio39256 extends AndromoActivity implements 
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this activity; isHelperEnabled asks it whether the helper is on,
     * passing the fixed key "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * 86400000 ms is 24 hours. It is passed as the maximum age to loadPlaylist on a fresh start
     * with no track-info work to restore, and on restart after the manager reports SAVED; onCreate
     * passes 0 instead when track info was showing or being fetched.
     */
    private static final long BUNDLED_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog with id 3
     * is shown first and starts the fetch; the info dialog with id 2 is shown once results arrive.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG_TRACK_INFO = 3;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the adapter displays. It can be swapped for the service's own instance when
     * both describe the same list, or for the manager's cached playlist after a load or expand, so
     * later changes may act on a shared object.
     */
    private Playlist currentPlaylist;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested stops onStart from issuing a
     * second bindService while the first is still pending. onStop clears both after unbinding,
     * since unbinding does not call onServiceDisconnected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, refreshes the controls and indicators, and runs any autoplay requested by the
     * launching intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service in serviceRef; get() is cast to AudioService and
            // stored before anything else so the helper methods below see a non-null audioService.
            ServiceBinder binder = (ServiceBinder) service;
            Audio39256.this.audioService = (AudioService) binder.serviceRef.get();
            Audio39256.this.serviceBound = true;
            // updateControls must run after audioService is set, because with a null service it
            // shows the inactive state and disables the seek bar.
            Audio39256.this.updateControls();
            // updateControls may have stopped the time blink, so a paused service starts it again
            // afterwards.
            if (Audio39256.this.audioService != null && Audio39256.this.isActivePlaylist())
            {
                if (Audio39256.this.audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (Audio39256.this.blinkTimer != null) Audio39256.this.blinkTimer.start();
                }
            }
            // Set current playlist.
            if (Audio39256.this.currentPlaylist != null && Audio39256.this.audioService != null)
            {
                // A service that already holds a non-empty playlist is treated as the source of
                // truth, so a screen reopened during playback shows the service's current index
                // and state rather than its own fresh copy.
                Playlist servicePlaylist = Audio39256.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Do not do any playlist restoring if current service playlist and current activity playlist mismatch.
                    if (Audio39256.this.currentPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        // Taking the service's instance means the adapter and the service share
                        // one Playlist object from here on, so index moves and shuffles made later
                        // in this activity are seen by the service directly.
                        Audio39256.this.currentPlaylist = servicePlaylist;
                        // The retry counter is reset and auto-resume turned off each time this
                        // activity takes over or supplies the service's playlist.
                        Audio39256.this.audioService.retryCount = 0;
                        Audio39256.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio39256.this.recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist, or an empty one, so it is given the activity's
                    // playlist; nothing is played here unless an autoplay request follows.
                    Audio39256.this.audioService.setPlaylist(Audio39256.this.currentPlaylist);
                    Audio39256.this.audioService.retryCount = 0;
                    Audio39256.this.audioService.setAutoResume(false);
                }
                // Play the track requested by the launching intent.
                if (Audio39256.this.pendingAutoPlayIndex >= 0)
                {
                    Audio39256.this.playTrack(Audio39256.this.pendingAutoPlayIndex);
                    Audio39256.this.pendingAutoPlayIndex = -1;
                    Audio39256.this.playFirstOnLoad = false;
                }                            
                else if (Audio39256.this.playFirstOnLoad)
                {
                    Audio39256.this.playTrack(0);
                    Audio39256.this.playFirstOnLoad = false;
                }
            }
            // Refreshed after reconciliation so the shuffle and repeat buttons reflect the stored
            // modes now that a service is available.
            Audio39256.this.updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // checking it for null still sees the old service.
            Audio39256.this.serviceBound = false;
        }
    };
    
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; its service reference is used directly by CacheSyncTask,
     * isCachedFile and the download, cancel, restart and delete menu actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio39256.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio39256.this.cacheBound = true;
            // The service is pointed at the shared cache file name first, and only then is the
            // per-activity cache file name passed to mergeAndDelete.
            Audio39256.this.audioCacheService.changeFile("audio_cache.dat");
            Audio39256.this.audioCacheService.mergeAndDelete("Audio39256_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio39256.this.cacheBound = false;
            // metadataLoader is dropped together with the cache binding.
            Audio39256.this.metadataLoader = null;
        }
    };
    
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart and unregistered in onStop with LocalBroadcastManager, so it only runs
     * while the activity is started. Every broadcast is ignored unless this activity's playlist is
     * the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio39256.this.isActivePlaylist()) return;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for an
                // unknown name and for a null one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing: shows the service's now-playing text, shows pause when this list
                    // is active, stops the time blink and resets the seek bar and current time to
                    // zero.
                    case Preparing:
                        if (Audio39256.this.audioService != null) Audio39256.this.setTrackTitle(Audio39256.this.audioService.getNowPlayingText());
                        Audio39256.this.setPlayButtonVisible(true);
                        Audio39256.this.startBlink();
                        if (Audio39256.this.seekBar != null) Audio39256.this.seekBar.setProgress(0);
                        Audio39256.this.setCurrentTime("0:00");
                        break;
                        
                    // Stopped: the seek bar is looked up again because onStop sets it to null. The
                    // title is blanked unless it already shows the no-track text, so that
                    // placeholder is kept.
                    case Stopped:
                        if (Audio39256.this.seekBar == null) Audio39256.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (Audio39256.this.seekBar != null) Audio39256.this.seekBar.setProgress(0);
                        Audio39256.this.setCurrentTime("0:00");
                        Audio39256.this.setPlayButtonVisible(false);
                        Audio39256.this.startBlink();
                        if (Audio39256.this.statusText != null && 
                                !Audio39256.this.statusText.equals(getString(R.string.no_track)))
                        {
                            Audio39256.this.setTrackTitle("");
                        }
                        break;
                        
                    // Playing: updateControls re-reads position and duration and restarts the
                    // one-second progress updater, which stops itself once the service is no
                    // longer playing.
                    case Playing:
                    {
                        Audio39256.this.updateControls();
                        Audio39256.this.setPlayButtonVisible(true);
                        Audio39256.this.startBlink();
                        break;
                    }
                    // Paused: the play button is shown and the blink timer started, so the current
                    // time label flashes while paused.
                    case Paused:
                        Audio39256.this.setPlayButtonVisible(false);
                        if (Audio39256.this.blinkTimer != null) Audio39256.this.blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so per-track state shown by the adapter
                // matches the service.
                RecyclerView.Adapter adapter = Audio39256.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is null after onStop, so position updates arriving then are dropped
                // rather than written to a detached view.
                if (Audio39256.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    Audio39256.this.seekBar.setProgress(seekPosition);
                    Audio39256.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. If the service is stopped
                // and the title is not already that string, the title is blanked instead, matching
                // what the Stopped case shows.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (Audio39256.this.audioService != null && 
                        Audio39256.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio39256.this.statusText != null && 
                        !Audio39256.this.statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                Audio39256.this.setTrackTitle(text);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                String statusMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (statusMessage != null) Audio39256.this.setTrackTitle(statusMessage);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Background reconciliation of the cache records of every playlist item against files on disk
     * and against the live playback state. The activity field must be set before execute.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the list;
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio39256 activity;
        
        @Override
        protected final void onCancelled() {}
        
        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            // Set whenever a record is changed, so the list is only redrawn when something
            // actually moved.
            boolean saveNeeded = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // If service is connected, activity is tracking audio service's playlist and current track.
                if (activity.audioService != null)
                {
                    // When the service is playing a different playlist, an empty AudioItem is used
                    // as the current item for comparison, and every PLAYING or STREAMING record in
                    // this list is reset to STOPPED below because servicePlaylistSame is false.
                    boolean servicePlaylistSame = 
                            activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylistSame ? 
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        // Checked on every item so cancel(true) from onStop ends the loop at the
                        // next track.
                        if (isCancelled()) break;
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record flagged as cached keeps its flag only when caching is
                            // enabled and the file still exists; otherwise the flag is cleared.
                            // Example: cache disabled in settings with the file present still
                            // clears the flag.
                            if (cacheItem.cached)
                            {
                                boolean fixed = false;
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) fixed = true;
                                if (!fixed)
                                {
                                    activity.audioCacheService.setFlag(uri, false);
                                    saveNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                saveNeeded = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // With auto-download on, a QUEUED track is sent for download, except
                            // live streams and items that report they cannot be downloaded.
                            if (autoDownloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.download(item.uri);
                            }
                            else if (cacheItemState == CacheItem.CacheState.PLAYING || 
                                    cacheItemState == CacheItem.CacheState.STREAMING)
                            {
                                if (!servicePlaylistSame || !sameTrack)
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    saveNeeded = true;
                                }
                            }
                        }
                        // The service's current track in this playlist is marked STREAMING or
                        // PLAYING while it plays, or PAUSED while paused; a stopped current track
                        // is left as the checks above set it.
                        if (servicePlaylistSame && sameTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                saveNeeded = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                saveNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    // Service is not yet connected. Synchronize tracks with the cache service without touching the active track.
                    final int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean fixed = false;
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) fixed = true;
                                if (!fixed)
                                {
                                    activity.audioCacheService.setFlag(uri, false);
                                    saveNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                saveNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(saveNeeded);
        }
        
        @Override
        protected final void onPostExecute(Boolean result)
        {
            boolean update = result.booleanValue();
            if (isCancelled() || !update) return;
            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    CacheSyncTask cacheSyncTask;

    /**
     * True only when the cache service is bound and the name is non-empty and resolves through
     * getFilePath to an existing file. Example: a null or "" name returns false without touching
     * the disk, and an unbound cache service returns false for any name.
     */
    private boolean isCachedFile(String path)
    {
        return this.audioCacheService != null && 
               path != null && 
               path.length() > 0 && 
               new File(this.audioCacheService.getFilePath(path)).exists();
    }
    
    private SetRingtoneReceiver ringtoneReceiver; 
    /**
     * Listens for the two results SetRingtoneService broadcasts after setAsSound sends it a
     * request; registered in onStart and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * The track info fields hold the content of the info dialog so onSaveInstanceState can store
     * it and onCreate restore it; onPrepareDialog reads them each time the dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Holds the URI of the last live stream whose info lookup returned nothing. It is written from
     * the StreamInfoTask callback and read by isNewUrl, and is saved in the instance state under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    /**
     * Both colours start from this fixed value and are replaced by applyThemeColors when a toolbar
     * theme resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress. It is saved as
     * a parcelable so a recreated activity re-runs the fetch when its progress dialog is prepared
     * again.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    
    /**
     * Handles the manager service's results. LOADED and EXPANDED both install the manager's cached
     * playlist and keep the user's shuffle and repeat modes; NOT_LOADED triggers an expand; ERROR
     * only matters for failed expands.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before currentPlaylist is replaced, so it compares the service with
                // the old screen playlist: true when the service has no playlist or is on this
                // same list.
                boolean isServiceSession = 
                        Audio39256.this.audioService != null && 
                        (Audio39256.this.audioService.getPlaylist() == null || 
                                Audio39256.this.audioService.getPlaylist().isSamePlaylist(Audio39256.this.currentPlaylist));
                // The modes are read from preferences first so the freshly loaded playlist takes
                // the user's current choices instead of whatever was stored with it.
                Playlist.RepeatMode savedRepeatMode = Audio39256.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio39256.this.getShuffleMode();

                Playlist cachedPlaylist = Audio39256_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null)
                {
                    Audio39256.this.currentPlaylist = cachedPlaylist;
                    Audio39256.this.currentPlaylist.repeatMode = savedRepeatMode;
                    Audio39256.this.currentPlaylist.shuffleMode = savedShuffleMode;
                    // Order: the service gets its track and state carried over, the adapter shows
                    // the new list, the indicators refresh, and the loaded list is written back to
                    // the JSON file.
                    Audio39256.this.syncPlaylistToService(Audio39256.this.currentPlaylist);
                    Audio39256.this.refreshList();
                    Audio39256.this.updateModeIndicators();
                    Audio39256.this.savePlaylist();
                    if (isServiceSession)
                    {
                        // When the service was on this list, or on none, it is handed the new
                        // instance outright with its retry counter reset.
                        Audio39256.this.audioService.setPlaylist(Audio39256.this.currentPlaylist);
                        Audio39256.this.audioService.retryCount = 0;
                    }
                    Audio39256.this.updateControls();
                    // updateControls may have stopped the blink, so a paused service restarts it,
                    // as onServiceConnected does.
                    if (Audio39256.this.audioService != null && Audio39256.this.isActivePlaylist())
                    {
                        if (Audio39256.this.audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (Audio39256.this.blinkTimer != null) Audio39256.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be used, so it is rebuilt from the resource arrays;
                // that path ends in a PLAYLIST_EXPANDED or ERROR broadcast.
                Audio39256.this.expandPlaylist();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as the LOADED branch but without savePlaylist, since
                // expandPlaylist asks the manager to save after expanding.
                boolean isServiceSession = 
                        Audio39256.this.audioService != null && 
                        (Audio39256.this.audioService.getPlaylist() == null || 
                                Audio39256.this.audioService.getPlaylist().isSamePlaylist(Audio39256.this.currentPlaylist));
                Playlist.RepeatMode savedRepeatMode = Audio39256.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio39256.this.getShuffleMode();

                Playlist cachedPlaylist = Audio39256_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null)
                {
                    Audio39256.this.currentPlaylist = cachedPlaylist;
                    Audio39256.this.currentPlaylist.repeatMode = savedRepeatMode;
                    Audio39256.this.currentPlaylist.shuffleMode = savedShuffleMode;
                    Audio39256.this.syncPlaylistToService(Audio39256.this.currentPlaylist);
                    Audio39256.this.refreshList();
                    Audio39256.this.updateModeIndicators();
                    if (isServiceSession)
                    {
                        Audio39256.this.audioService.setPlaylist(Audio39256.this.currentPlaylist);
                        Audio39256.this.audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                Audio39256.this.stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = 
                    intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expand stops the refresh animation, since loads and
                            // saves do not start it.
                            Audio39256.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Hands the given playlist to the audio service, carrying over the service's current track and state.
     */
    private void syncPlaylistToService(Playlist playlist)
    {
        if (this.audioService == null || playlist == null) return;
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Playlist.sync is called before any comparison.
            Playlist.sync();
            if (!servicePlaylist.matches(this.currentPlaylist))
            {
                // A different playlist in the service is left alone; this screen's list is not
                // pushed into it.
                if (!servicePlaylist.isSamePlaylist(playlist)) return;
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when it points at the item the service
                // reports as current; otherwise the item is searched for in the new playlist.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        index = playlist.indexOf(serviceItem);
                        if (index == -1) index = playlist.indexOfUri(serviceItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // A track not found gives -1, which isValidIndex rejects, so the new playlist
                // keeps its own current index.
                if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
            }
            // The playback state is copied whenever the service had a playlist, so the adapter can
            // show the same play or pause state as the service.
            playlist.playbackState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.retryCount = 0;
    }

    /**
     * Both indicators read the stored modes, so they show the preference value even before a
     * playlist exists.
     */
    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    /**
     * Set to null when backgrounded.
     */
    private SeekBar seekBar;
    /**
     * The views are found lazily by the setters below; titleView is set to null in onStop and
     * playTrack so the next setTrackTitle looks it up again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found again on every call because onStop sets seekBar to null. With no service or another
     * playlist playing, everything is reset to zero and no-track; otherwise the bar is enabled and
     * filled from the service.
     */
    private void updateControls()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService == null || !this.isActivePlaylist())
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayButtonVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                this.seekBar.setEnabled(true);
                // Initialize seek bar.
                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is only overwritten when none is shown or it still reads no-track,
                    // so an error or status message already on screen is kept.
                    if (this.titleView == null || this.statusText == null || 
                            this.statusText.equals(getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // A position of -1 from the service is shown as 0:00 with the bar at zero.
                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying())
                    {
                        // Starts the one-second polling loop in progressUpdater, which reposts
                        // itself while the service keeps playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // Initialize seek bar listener.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // setProgress calls made by the broadcasts and the updater arrive with
                        // fromTouch false, so only the user's drags reach the service.
                        if (!fromTouch || Audio39256.this.audioService == null) return;
                        // Seeking only reaches the service when this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (Audio39256.this.isActivePlaylist()) Audio39256.this.audioService.seekTo(progress);
                        Audio39256.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                
                // Initialize button visibility.
                this.setPlayButtonVisible(this.audioService.isPlaying());
            }
        }
    }
    
    /**
     * Polls the service once a second while it plays; the loop ends when playback stops, and the
     * runnable returns without reposting once the seek bar is null after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio39256.this.audioService == null) return;
            if (Audio39256.this.seekBar != null)
            {
                int seekPosition = Audio39256.this.audioService.getPosition();
                if (seekPosition != -1)
                {
                    Audio39256.this.seekBar.setProgress(seekPosition);
                    Audio39256.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    Audio39256.this.seekBar.setProgress(seekPosition);
                    Audio39256.this.setCurrentTime("0:00");
                }
                // If playback is still going, continue updating progress bar.
                if (Audio39256.this.audioService.isPlaying()) Audio39256.this.seekBar.postDelayed(this, 1000L);
            }
        }
    };
    
    /**
     * playFirstOnLoad asks for track 0 once the service and list are ready; it is set false in
     * onCreate and cleared wherever autoplay is consumed.
     */
    private boolean playFirstOnLoad;
    /**
     * True when the resource arrays need expanding by the playlist manager; decides whether
     * onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    
    /**
     * Each tick flips the current time label: with blinkOn false the label turns invisible and
     * blinkOn becomes true, and the next tick makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio39256.this.currentTimeView == null) return;
            if (Audio39256.this.blinkOn)
            {
                Audio39256.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                Audio39256.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio39256.this.blinkOn = !Audio39256.this.blinkOn;
        }
    });
    
    private int backgroundColor;

    /**
     * Passed to ListNames.getName for the share text when no track title is available.
     */
    int listIndex = -1;
    /**
     * Remember which sound type and track a permission or settings request is for, across the
     * dialog, system screen and result callbacks; -1 means none is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the title text for comparisons with the no-track string, and is saved and restored
     * with the instance state.
     */
    private String statusText; 
    /**
     * Ringtone, notification and alarm entries are off and share is on; the context menu and its
     * handler both check these flags.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Context menu group ids; the item id carries the track index. The ringtone, notification and
     * alarm ids are also used as permission request codes, so onRequestPermissionsResult can tell
     * which sound type was asked for.
     */
    private final static int RINGTONE_CONTEXT_MENU_ID = 1;
    private final static int NOTIFICATION_CONTEXT_MENU_ID = 2;
    private final static int ALARM_CONTEXT_MENU_ID = 3;
    private final static int SHARE_CONTEXT_MENU_ID = 4;
    private final static int INFO_CONTEXT_MENU_ID = 6;
    private final static int START_DL_LOAD_CONTEXT_MENU_ID = 11;
    private final static int START_DL_NO_LOAD_CONTEXT_MENU_ID = 12;
    private final static int CANCEL_DL_CONTEXT_MENU_ID = 13;
    private final static int PLAY_DL_CONTEXT_MENU_ID = 14;
    private final static int PLAY_CACHE_CONTEXT_MENU_ID = 15;
    private final static int PAUSE_CONTEXT_MENU_ID = 16;
    private final static int STOP_CONTEXT_MENU_ID = 17;
    private final static int RESTART_CONTEXT_MENU_ID = 18;
    private final static int DELETE_CONTEXT_MENU_ID = 19;
    private boolean blinkOn = false;
    
    /**
     * Created on the thread that builds the activity; task callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra.
     */
    private int pendingAutoPlayIndex = -1;
    private int lastRotation = -1;
    private MetadataLoader metadataLoader;
    
    /**
     * Delegates to the shared helper with the key "none".
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    public final String[] getActivityClasses()
    {
        String[] categoryNames = getResources().getStringArray(R.array.activity_000_classes);
        return categoryNames;
    }

    /**
     * The activity title comes from a string resource.
     */
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39256_activity_title);
    }
    
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }
    
    /**
     * Inflates the control bar stub, wires the buttons and list, restores saved fields, and then
     * either waits on a busy playlist manager, asks it to load, or builds the playlist straight
     * from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio39256_activity_title);
        ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated control bar keeps the id given in its own
            // layout.
            controlStub.setInflatedId(-1);
            View controls = controlStub.inflate();
            if (controls == null) controlStub.setVisibility(View.GONE);
        }
        if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton)this.findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean taskRunning = false;
        // taskRunning becomes true when the info dialog was showing or an info fetch was in
        // progress, and then the load below uses a maximum age of 0.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            taskRunning = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) taskRunning = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) this.setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = this.getIntent();
        // Extras are read only on first creation, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null)
        {
            this.pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // The manager is already loading or expanding, so no new request is sent; its result will
        // arrive at PlaylistManagerReceiver. Expandability is only computed on a fresh start,
        // since a recreated activity restored it from the bundle.
        if (Audio39256_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39256_track_types, R.array.Audio39256_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            // The refresh animation is only shown while expanding, not while loading.
            if (Audio39256_PlaylistManager.isExpanding(this)) this.startRefreshAnimation();
        }
        else
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39256_track_types, R.array.Audio39256_track_files);
            if(this.playlistExpandable)
            {
                this.needsRefresh = true;
                long maxAgeMillis = 0L;
                // 24 hours normally; 0 when track info state is being restored.
                if (!this.showingTrackInfo && !taskRunning) maxAgeMillis = Audio39256.BUNDLED_PLAYLIST_MAX_AGE_MILLISECS;
                this.loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable list is built synchronously from the resource arrays, with
                // stored modes and this class as owner, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39256/playlist_341749_214224_39256";
                Playlist.PlaylistBuilder tracksBuilder = 
                    builder
                    .addTracks(
                        this, 
                        R.array.Audio39256_track_files, 
                        R.array.Audio39256_track_titles, 
                        R.array.Audio39256_track_descriptions,                        
                        R.array.Audio39256_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.currentPlaylist = tracksBuilder.build();
                this.refreshList();
            }
        } 
        
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // The rotation at creation time is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the colours from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    /**
     * With color -1 the active colour comes from the toolbar theme's primary colour, and stays as
     * it was when no toolbar theme attribute resolves. The inactive colour starts equal to the
     * active one and is replaced by the theme's secondary colour derived from it. Transport
     * buttons and time labels get the active colour; the shuffle and repeat indicators get the
     * inactive one.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.activeColor);
        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(this.activeColor);
        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(this.activeColor);
    }
    
    /**
     * A background of -1 leaves the control bar background unchanged; the foreground colour is
     * always reapplied.
     */
    @Override
    protected final void applyColors(int background, int color)
    {
        if (background != -1)
        {
            this.backgroundColor = background;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.backgroundColor);
        }
        this.applyThemeColors(color);
    }
    
    /**
     * Binds the playback service unless bound or already requested, registers each local receiver
     * once, then shows the controls for the current binding state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            // The intent is used for bindService, so it reaches the service's onBind with the
            // START action and a player type of 0.
            Intent startIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (this.audioServiceReceiver == null)
        {               
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);        
        }
        
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
            
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) 
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        
        // Before the connection completes this shows the inactive state; onServiceConnected calls
        // it again.
        this.updateControls();
    }

    /**
     * Runs only for expandable playlists. A manager left in EXPANDED state triggers a fresh
     * expand, and one in SAVED state a load allowing a stored file up to 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!this.playlistExpandable) return;
        AdManager.refresh();
        PlaylistStatus status = Audio39256_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            this.expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            this.loadPlaylist(BUNDLED_PLAYLIST_MAX_AGE_MILLISECS);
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
    
    /**
     * Scroll position, playback state and current index are saved on every pause so refreshList
     * can restore the scroll position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }
    
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down in reverse of onStart: cancels the sync task, unbinds the service, unregisters the
     * receivers, and drops the cached title and seek bar views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio39256_PlaylistManager.isSavingOrExpanding(this)) this.savePlaylist();

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        
        if (this.serviceBound)
        {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        
        // Unregister broadcast receivers.
        if (this.audioServiceReceiver != null) 
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        
        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        
        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        
        this.titleView = null;
        // With seekBar null, progressUpdater stops reposting and POSITION_CHANGED updates are
        // ignored until updateControls finds the bar again.
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * Cancels an in-flight info fetch and stops the blink timer before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }
    
    /**
     * Sets retainingInstance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The keys written here are the ones onCreate reads back. The info dialog's scroll offset is
     * only taken from the live view while the dialog is showing; otherwise the last stored value
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                this.trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * The manager is seeded with an empty playlist that has the path, modes and owner, then told
     * which resource arrays to expand and to save the result to the same JSON file load and save
     * use. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
            new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio39256_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39256/playlist_341749_214224_39256";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio39256_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39256_track_files);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39256_track_titles);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39256_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39256_track_types);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39256_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position saved by savePlaylistPosition. Once a playlist and service both exist, it
     * runs any pending autoplay.
     */
    private void refreshList()
    {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = 
                new PlaylistAdapter(
                    this, 
                    this,
                    this,
                    this.currentPlaylist,
                    R.layout.audio_list_row_audio39256);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.currentPlaylist);
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int savedIndex = preferences.getInt("listIndex", 0);
            // The saved index comes from this activity's own preferences file and defaults to 0.
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(savedIndex);
        }
        if (this.currentPlaylist == null || this.audioService == null) return;
        /*
         * Play the requested track if the service is stopped, or if it is paused on a different playlist.
         */
        if (this.pendingAutoPlayIndex >= 0)
        {
            boolean isSameList = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList))
            {
                this.playTrack(this.pendingAutoPlayIndex);
            }
            this.pendingAutoPlayIndex = -1;
            this.playFirstOnLoad = false;
        } 
        /*
         * Otherwise play the first item under the same conditions, if requested.
         */
        else if (this.playFirstOnLoad)
        {
            boolean isSameList = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList))
            {
                this.playTrack(0);
            }
            this.playFirstOnLoad = false;
        }
    }
    
    /**
     * True only when a service and a playlist exist and isSamePlaylist matches them; most UI
     * updates and broadcast handling depend on it.
     */
    private boolean isActivePlaylist()
    {
        return this.audioService != null &&
               this.currentPlaylist != null &&
               this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; RecyclerView reports -1 when an item has no adapter
        // position.
        if (position < 0) return;
        this.playTrack(position);
        getEventName();
        getString(R.string.Audio39256_activity_title); Analytics.trackEvent("Audio", "Play", "Audio39256");
    }
    
    /**
     * Play the specified track index within the current playlist.
     * @param trackIndex
     */
    private void playTrack(int trackIndex)
    {
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || this.audioService == null) return;
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
        this.startService(playIntent);
        // Dropped so the next title update looks the view up again.
        this.titleView = null;
        if (!this.serviceBound)
        {
            this.bindRequested = true;
            this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            this.updateControls();
        }
    }
    
    /**
     * A named preferences file rather than getPreferences, so repeat and shuffle modes are stored
     * under a name not tied to this activity class.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @param repeatMode the repeatMode to set
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage)
    {
        if (this.audioService != null) this.audioService.setRepeatMode(repeatMode);
        if (this.currentPlaylist != null) this.currentPlaylist.repeatMode = repeatMode;
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatMessage != null && repeatMessage.length() > 0) this.showToast(repeatMessage);        
    }
    
    /**
     * @param shuffleMode the shuffleMode to set
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage)
    {
        if (this.currentPlaylist != null) 
        {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                /*
                 * Only shuffle if servicePlaylist items mismatch activity playlist items.
                 */
                if (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (shuffleMessage != null && shuffleMessage.length() > 0) this.showToast(shuffleMessage);
    }
    
    /**
     * The stored preference wins, defaulting to OFF. valueOf never returns null, so the fallbacks
     * to the playlist and service only apply when no preferences object is returned; a stored name
     * that is no RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null)
        {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (this.currentPlaylist != null)
            {
                mode = this.currentPlaylist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null)
        {
            String modeString = 
                preferences.getString(
                    "PLAYLIST_MODE", 
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null)
        {
            if (this.currentPlaylist != null)
            {
                mode = this.currentPlaylist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Save the list scroll position and the current playlist state.
     */
    private void savePlaylistPosition()
    {
        if (this.layoutManager != null)
        {
            int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) firstVisibleItemIndex = 0;
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);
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
     * Share is pinned to the action bar, or removed when disabled. The refresh item is kept only
     * when needsRefresh is set, and a refresh animation requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) this.startRefreshAnimation();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Checks the sub-menu entries that match the stored shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleRootItem != null)
        {
            SubMenu shuffleSubMenu = shuffleRootItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem shuffleSubItem = 
                    shuffleSubMenu.findItem(
                        this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
                        R.id.shuffle_mode_off : 
                        R.id.shuffle_mode_on);
                if (shuffleSubItem != null) shuffleSubItem.setChecked(true);
            }
        }
        MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatRootItem != null)
        {
            SubMenu repeatSubMenu = repeatRootItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubItem = repeatSubMenu.findItem(id);
                if (repeatSubItem != null) repeatSubItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Builds the share text from the service's now-playing text plus the URI of a remote
            // current track; failing that, from the playlist's current item; failing that, from
            // the list name. Example: text "Song" with a remote track gives the listening_to
            // string for "Song", a space and the URI.
            case R.id.share:
            {
                String playTitle = "";                
                if (this.audioService != null && this.audioService.hasTrack())
                { 
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track)))
                    {
                        Object[] args = {trackTitle};
                        playTitle = getString(R.string.listening_to, args);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (playTitle.length() > 0) playTitle += " ";
                        playTitle += item2.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1)
                {
                    playTitle = this.getListeningToText(this.currentPlaylist.getCurrentItem());
                }
                if (playTitle.length() == 0)
                {
                    playTitle = getString(R.string.listening_to, ListNames.getName(this, this.listIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playTitle);
                this.startActivity(shareIntent);                
                handled = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt, so refreshList can restore
            // it when the expanded playlist arrives.
            case R.id.refresh:
            {
                this.savePlaylistPosition();
                Audio39256.this.expandPlaylist();
                getEventName();
                getString(R.string.Audio39256_activity_title); Analytics.trackEvent("Audio", "Refresh", "Audio39256");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Repeat mode.
            case R.id.repeat_mode_all:
            {
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Shuffle mode
            case R.id.shuffle_mode_on:
            {
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                }
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the context menu for the given track.
     * @param trackIndex the index of the track to create the context menu items for.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(trackIndex)) return;
        AudioItem item = this.currentPlaylist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(INFO_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the option flag and telephony hardware, as reported by
        // isPhone.
        if (this.showRingtoneOption && this.isPhone())
        {
            menu.add(
                    RINGTONE_CONTEXT_MENU_ID,
                    trackIndex,
                    0, 
                    R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption)
        {
            menu.add(NOTIFICATION_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption)
        {
            menu.add(ALARM_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareOption)
        {
            menu.add(SHARE_CONTEXT_MENU_ID, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 is not a track and goes to the superclass. The track info entry stores the
     * item and opens the progress dialog, whose onPrepareDialog starts the actual fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == INFO_CONTEXT_MENU_ID)
        {
            if (this.currentPlaylist != null)
            {
                AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    this.showDialog(PROGRESS_DIALOG_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId)
        {
            // Sound requests go through write-settings first; once that is allowed, the storage
            // permission is checked and finally setAsSound runs.
            case RINGTONE_CONTEXT_MENU_ID:
                if (!this.showRingtoneOption) break;
                if (this.canWriteSettings())
                {
                    this.requestStoragePermission(RINGTONE_CONTEXT_MENU_ID, trackIndex);
                }
                else
                {
                    this.requestWriteSettings(RINGTONE_CONTEXT_MENU_ID, trackIndex);
                }
                break;
                
            case NOTIFICATION_CONTEXT_MENU_ID:
                if (!this.showNotificationOption) break;
                if (this.canWriteSettings())
                {
                    this.requestStoragePermission(NOTIFICATION_CONTEXT_MENU_ID, trackIndex);
                }
                else
                {
                    this.requestWriteSettings(NOTIFICATION_CONTEXT_MENU_ID, trackIndex);
                }
                break;
               
            case ALARM_CONTEXT_MENU_ID:
                if (!this.showAlarmOption) break;
                if (this.canWriteSettings())
                {
                    this.requestStoragePermission(ALARM_CONTEXT_MENU_ID, trackIndex);
                }
                else
                {
                    this.requestWriteSettings(ALARM_CONTEXT_MENU_ID, trackIndex);
                }
                break;
                
            case SHARE_CONTEXT_MENU_ID:
                if (!this.showShareOption) break;
                if (this.currentPlaylist != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String playTitle = this.getListeningToText(audioItem);
                        if (playTitle.length() == 0)
                        {
                            playTitle = getString(R.string.listening_to, ListNames.getName(this, this.listIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, playTitle);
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
                if (intent != null) this.startActivity(intent);
                break;
            // The play request is wrapped in a PendingIntent with a fresh request code, because
            // PendingIntents that differ only in extras would otherwise be treated as the same
            // one. A second PendingIntent carries a playlist load request for the same JSON file.
            case START_DL_LOAD_CONTEXT_MENU_ID:
            {
                if (this.currentPlaylist != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        
                        final Playlist playlist = this.currentPlaylist;
                        final String trackTitle = audioItem.title;
                        final Intent playIntent = 
                            new Intent(
                                "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                                );
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (playlist != null) playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39256_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {                                
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = 
                            Audio39256_PlaylistManager.createLoadIntent(
                                this,
                                "Audio39256_playlist.json");
                        playIntent.putExtra(
                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0));
                        PendingIntent autoPlayIntent = 
                            PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the download
                            // request is sent to it as a DOWNLOAD intent with the autoplay
                            // PendingIntent attached.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent =
                                    new Intent(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(), 
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio39256_activity_title); Analytics.trackEvent("Audio", "Play", "Audio39256");
                        }
                        else
                        {
                            Toast.makeText(
                                this, 
                                R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case START_DL_NO_LOAD_CONTEXT_MENU_ID:
            {
                if (this.currentPlaylist != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Downloads without autoplay, directly or via a DOWNLOAD intent with
                        // AUTOPLAY false; live streams and non-downloadable items are skipped.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            final Intent downloadIntent =
                                new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CANCEL_DL_CONTEXT_MENU_ID:
            {
                if (this.currentPlaylist != null && this.audioCacheService != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case PLAY_DL_CONTEXT_MENU_ID:
            {
                this.playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio39256_activity_title); Analytics.trackEvent("Audio", "Play", "Audio39256");
                break;
            }
            case PLAY_CACHE_CONTEXT_MENU_ID:
            {
                this.playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio39256_activity_title); Analytics.trackEvent("Audio", "Play", "Audio39256");
                break;
            }
            // Pause and stop only act when the chosen track is the current one of the playlist the
            // service is playing.
            case PAUSE_CONTEXT_MENU_ID:
            {
                if (
                        this.audioService != null && 
                        this.currentPlaylist != null && 
                        this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.currentPlaylist.isCurrentIndex(trackIndex))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent = 
                        new Intent(
                                this.audioService.getPauseAction(),
                                null, 
                                this, 
                                this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case STOP_CONTEXT_MENU_ID:
            {
                if (
                        this.audioService != null && 
                        this.currentPlaylist != null && 
                        this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.currentPlaylist.isCurrentIndex(trackIndex))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent = 
                        new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()
                        );
                    startService(stopIntent);
                }
                break;
            }
            // For the track playing in the service, the position is sought to zero and the stored
            // progress cleared; for any other track only the stored progress is cleared, which
            // needs the cache service bound. The list is redrawn when either happened.
            case RESTART_CONTEXT_MENU_ID:
            {
                if (this.audioService != null && this.currentPlaylist != null)
                {
                    boolean reset = false;
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress2(this.currentPlaylist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress2(this.currentPlaylist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case DELETE_CONTEXT_MENU_ID:
            {
                if (this.currentPlaylist != null)
                {
                    AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carries the item URI.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every matched group counts as handled, including sound and share entries whose option
        // flags are off.
        return true;
    }

    /**
     * Stores the pending type and track first, since the answer may come back later through a
     * dialog or onRequestPermissionsResult. Without permission, a rationale dialog or the system
     * prompt is shown using the type as request code; with permission, the matching sound type is
     * set at once and the pending values cleared.
     */
    private void requestStoragePermission(int requestType, int trackIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showPermissionDialog(
                    getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type is the request code, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    ActivityCompat.requestPermissions(
                                        Audio39256.this, 
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        Audio39256.this.pendingRequestType);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio39256.this.pendingRequestType = -1;
                                    Audio39256.this.pendingTrackIndex = -1;
                                    break; 
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio39256.this.pendingRequestType = -1;
                            Audio39256.this.pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        Audio39256.this, 
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case RINGTONE_CONTEXT_MENU_ID:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CONTEXT_MENU_ID:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CONTEXT_MENU_ID:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }
 
    /**
     * Both buttons get the same listener, whose switch on which separates OK from Cancel;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * A grant for one of the three sound codes sets the pending track as that sound type. The
     * result arrays are empty when the request was interrupted. The pending values are cleared for
     * every code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_CONTEXT_MENU_ID:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_CONTEXT_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_CONTEXT_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * OK opens the system write-settings screen for this package; the answer comes back in
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE. Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettings(int requestType, int trackIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(
            getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                            Audio39256.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio39256.this.pendingRequestType = -1;
                            Audio39256.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Audio39256.this.pendingRequestType = -1;
                    Audio39256.this.pendingTrackIndex = -1;
                }
            });
    }
    
    private boolean canWriteSettings()
    {
        // Before API 23 write-settings access is granted at install time, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * Called from info task callbacks; task state is cleared at once and the dialog work is posted
     * to the handler. A missing or empty stream info shows just the item title; otherwise the song
     * title is appended after a blank line and a five-line status block is built.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler == null) return;
        this.handler.post(new Runnable() 
        { 
            @Override
            public final void run()
            {
                Audio39256.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                // ShoutcastInfo.empty() is compared by reference.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) 
                {
                    Audio39256.this.trackInfoTitle = audioItem.title;
                    Audio39256.this.trackInfoShoutcast = "";
                }
                else 
                {
                    String lineSeparator = System.getProperty("line.separator");
                    if (shoutcastInfo.getSongTitle().length() > 0)
                    {
                        Audio39256.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                    }
                    else
                    {
                        Audio39256.this.trackInfoTitle = audioItem.title; 
                    }
                    StringBuilder shoutcastInfoSb = new StringBuilder();
                    shoutcastInfoSb.append(
                        Audio39256.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    shoutcastInfoSb.append(lineSeparator);
                    shoutcastInfoSb.append(Audio39256.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                    shoutcastInfoSb.append(lineSeparator);
                    shoutcastInfoSb.append(Audio39256.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                    shoutcastInfoSb.append(lineSeparator);
                    shoutcastInfoSb.append(Audio39256.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                    shoutcastInfoSb.append(lineSeparator);
                    shoutcastInfoSb.append(Audio39256.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                    Audio39256.this.trackInfoShoutcast = shoutcastInfoSb.toString();
                }
                Audio39256.this.trackInfoArtist = "";
                Audio39256.this.trackInfoAlbum = "";
                Audio39256.this.trackInfoYear = "";
                Audio39256.this.trackInfoDescription = audioItem.description;
                Audio39256.this.trackInfoScrollY = 0;
                Audio39256.this.showingTrackInfo = true;
                Audio39256.this.showDialog(DIALOG_TRACK_INFO);
                // The StreamInfoTask callback sets lastBadHtml before calling here, so an empty
                // lookup for this URI makes isNewUrl false and records the invalid event.
                boolean validUrl = Audio39256.this.isNewUrl(audioItem.uri);
                if (validUrl)
                {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                }
                else
                {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        }); 
    }
    
    /**
     * False for a null URL or one equal to the last stream whose lookup failed.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Dialogs are built once per id and reused until removeDialog. The progress dialog is removed
     * rather than dismissed after each fetch, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Kept so onPrepareDialog can fill its child views and onSaveInstanceState can
                // read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog =    
                    builder.setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                Audio39256.this.showingTrackInfo = false;
                            }                            
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio39256.this.showingTrackInfo = false;
                            }
                        }                    
                    )
                    .create();
                break;
            }
            case PROGRESS_DIALOG_TRACK_INFO:
            {                
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog; with no task running it does nothing.
                        if (Audio39256.this.trackInfoTask == null) return;
                        Audio39256.this.trackInfoTask.cancel(true);
                        Audio39256.this.trackInfoTask = null;
                        Audio39256.this.trackInfoItem = null;
                        Audio39256.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Runs before every display of a dialog, including the re-show after recreation. Each section
     * of the info dialog appears only when its text is non-empty; for example an empty artist
     * hides the artist heading, rule and text together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is no longer meant to be showing or its view
                // was never inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) break;
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // A null or empty title shows the track-has-no-title string instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0)
                    {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = 
                            (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // The saved scroll offset is applied after a post, since the scroll
                            // view has not laid out its new text yet at this point.
                            scrollview.post(
                                new Runnable() 
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollview.scrollTo(0, Audio39256.this.trackInfoScrollY);                
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
                break;
            // Starts the fetch behind the progress dialog. A live stream at a new URL runs
            // StreamInfoTask; one whose lookup failed before is shown without a network call.
            // Other items read tag metadata from an asset or a file.
            case PROGRESS_DIALOG_TRACK_INFO:
            {
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (this.isNewUrl(audioItem.uri))
                        {
                            this.trackInfoItem = audioItem;
                            TrackInfoTask.Listener callback = 
                                new TrackInfoTask.Listener() 
                                {
                                    @Override
                                    public final void onTrackInfo(ShoutcastInfo shoutcastInfo)
                                    {
                                        // Remember a stream whose status page gave no info.
                                        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) Audio39256.this.lastBadHtml = audioItem.uri;
                                        Audio39256.this.showTrackInfo(audioItem, shoutcastInfo);
                                    }
                                };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                            break;
                        }
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                        break;
                    }
                    this.trackInfoItem = audioItem;
                    MetadataListener callback = 
                        new MetadataListener() 
                        {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata metadata)
                            {
                                Audio39256.this.trackInfoTask = null;
                                Audio39256.this.trackInfoItem = null;
                                if (Audio39256.this.handler == null) return;
                                Audio39256.this.handler.post(new Runnable() 
                                { 
                                    @Override
                                    public final void run()
                                    {
                                        Audio39256.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                                        Audio39256.this.trackInfoTitle = audioItem.title;
                                        if (metadata != null)
                                        {
                                            Audio39256.this.trackInfoArtist = metadata.artist;
                                            Audio39256.this.trackInfoAlbum = metadata.album;
                                            Audio39256.this.trackInfoYear = metadata.year;
                                        }
                                        else
                                        {
                                            Audio39256.this.trackInfoArtist = "";
                                            Audio39256.this.trackInfoAlbum = "";
                                            Audio39256.this.trackInfoYear = "";
                                        }
                                        Audio39256.this.trackInfoShoutcast = "";
                                        Audio39256.this.trackInfoDescription = audioItem.description;
                                        Audio39256.this.trackInfoScrollY = 0;
                                        Audio39256.this.showingTrackInfo = true;
                                        Audio39256.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the URI as given.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still produces the info dialog, with
                            // title and description but no tags.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio39256.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    FileInfoTask task = new FileInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[] {audioItem.uri});
                    break;
                }
                // No item to fetch, which happens if the dialog is prepared with trackInfoItem
                // null: the progress dialog is removed and an error toast shown.
                if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio39256.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                            Toast.makeText(Audio39256.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * When the user returns from the write-settings screen with access granted, the pending sound
     * request moves on to the storage permission step; without access it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1)
                {
                    this.requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Needs mounted external storage, a playlist, a valid non-live track, and a phone when the
     * type is a ringtone. The item, playlist folder and type go to SetRingtoneService, which
     * answers through the broadcasts SetRingtoneReceiver listens for; each failed check shows its
     * own toast.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (this.currentPlaylist != null)
            {
                AudioItem selectedItem = null;
                if (this.currentPlaylist.isValidIndex(trackIndex))
                {
                    selectedItem = this.currentPlaylist.getItem(trackIndex);
                }
                if (selectedItem != null)
                {
                    if (!selectedItem.type.isLiveStream())
                    {
                        if (this.isPhone() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                        else
                        {
                            Toast.makeText(
                                this, 
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String typeName = this.getTypeName(type);
                        Object[] args = {typeName};
                        Object message = getString(R.string.unable_to_set_live_stream, args);
                        Toast.makeText(this, message.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                    this, 
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = this.getTypeName(type);
            Object[] args = {typeName};
            Object message = getString(R.string.unable_to_set_no_external_storage, args);
            Toast.makeText(this, message.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value.
     */
    private String getTypeName(int type)
    {
        String typeName;         
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    
    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI for
     * remote items, and falls back to the bare URI when there is no title. Example: title "T",
     * album "A", year "Y" gives "T (A, Y)". The result is wrapped in the listening_to format
     * string.
     */
    private String getListeningToText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0; 
                boolean hasYear = year != null && year.length() > 0; 
                
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        Object[] args = {nowPlaying};
        return getString(R.string.listening_to, args);
    }
    
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        switch (view.getId())
        {
            case R.id.play:
                // Play hands the service this playlist and starts the current index, or index 0
                // when no playlist exists; with no service bound the tap does nothing.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra(
                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                            this.currentPlaylist != null ? 
                                    this.currentPlaylist.getCurrentIndex() : 
                                    0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getString(R.string.Audio39256_activity_title); Analytics.trackEvent("Audio", "Play", "Audio39256");
                }
                break;
                
            case R.id.pause:
                if (this.audioService != null)
                {
                    this.startService(
                            new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
                
            case R.id.stop:
                if (this.audioService != null)
                {
                    this.startService(
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            
            case R.id.prev:
                // When this list is playing, the service moves to the previous track; otherwise
                // only the playlist's own index moves and the rows are redrawn, without starting
                // playback.
                if (this.isActivePlaylist())
                {
                    this.startService(
                            new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else 
                {
                    // Previous track.
                    if (this.currentPlaylist != null)
                    {                        
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            case R.id.next:
                if (this.isActivePlaylist())
                {
                    this.startService(
                            new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else
                {
                    if (this.currentPlaylist != null)
                    {
                        // Moves the local index as a manual advance when the service is on another
                        // list or absent.
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                break;
                
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        String message = getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String message = getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String message = getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets a flag so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears the deferred flag, so a menu created later does not start an animation that was
     * already stopped.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Asks the manager to load the JSON file if it is no older than the given age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long recencyMillis)
    {
        Intent loadPlaylistIntent =
                new Intent(
                    "com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio39256_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39256_playlist.json");
        loadPlaylistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", recencyMillis);
        this.startService(loadPlaylistIntent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager's static
     * slot before the service starts.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent =
                new Intent(
                    "com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio39256_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39256_playlist.json");
        Audio39256_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(savePlaylistIntent);
    }    
    
    /**
     * The argument means playback is running. Pause shows only when that is true and this list is
     * the active one; otherwise play shows, so exactly one of the two is visible whenever both
     * views exist.
     */
    private void setPlayButtonVisible(boolean isPlaying)
    {
        boolean isActiveTrack = isPlaying && this.isActivePlaylist();
        if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (isActiveTrack)
            {                
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (isActiveTrack)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolours the button with the active colour and keeps its current drawable;
     * other modes reset the icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon in the
     * active colour; OFF and any other mode use the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * One Toast is reused, so rapid toggles replace the shown text instead of queueing several
     * toasts; empty messages are skipped.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0) return;
        if (this.toast == null)
        {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null)
        {
            this.toast.setText(message);
            this.toast.show();
        }
    }
    
    private void setTotalTime(String totalTimeText)
    {
        if (this.totalTimeView == null) this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (this.totalTimeView != null) this.totalTimeView.setText(totalTimeText);
    }
    
    private void setCurrentTime(String currentTimeText)
    {
        if (this.currentTimeView == null) this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(currentTimeText);
    }
    
    /**
     * statusText is updated even when the view is missing, so comparisons and saved state follow
     * the latest title.
     */
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;
        if (this.titleView == null) this.titleView = (TextView)this.findViewById(R.id.track_title);
        if (this.titleView != null) this.titleView.setText(trackTitle);
    }
    
    /**
     * Called on Preparing, Stopped, Playing and the inactive reset, while the Paused handlers call
     * blinkTimer.start directly.
     */
    private void startBlink()
    {
        // Stopping the blink needs both the timer and the time label; the label is shown when
        // blinking stops.
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
