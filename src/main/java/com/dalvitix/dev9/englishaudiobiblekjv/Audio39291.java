/*
 * Runs a screen that lists the tracks of one fixed playlist and drives playback through a bound
 * AudioService, keeping the controls, seek bar and list rows in step with the service's local
 * broadcasts. onCreate either builds the playlist straight from string-array resources or, when
 * Playlist.isExpandable says so, asks Audio39291_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver later swaps the result into the playlist field, the service and the
 * adapter. onStart binds the service and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so service state and broadcasts are only followed
 * between those two calls. Shuffle and repeat modes live in one shared preferences file and are
 * copied onto both the local and the service playlist. The per-row context menu runs sound, share,
 * track-info, playback and cache actions through permission prompts, managed dialogs and
 * background info tasks.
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
 * Acts as its own click listener for the transport and mode buttons and as the adapter's
 * item-click and context-menu callback, so a row tap arrives in onItemClick with the row position
 * and each row's context menu is built in onCreateItemContextMenu with that position as the item
 * id.
 */
public class Audio39291 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Last toolbar color passed to applyColors, painted as the background of the music controls
     * layout; it stays 0 until a color other than -1 arrives.
     */
    private int controlsColor;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds; uses are guarded by null checks because clicks,
     * menus and broadcasts can arrive before the first bind completes.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * only when its field is null, and onStop unregisters and nulls it, so a repeated onStart
     * cannot register the same action set twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection when it connects; the context-menu download and delete actions fall
     * back to sending intents to AudioCacheService while it is null, and cacheFileExists reports
     * false without it.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop so a background reconciliation pass does
     * not keep running against a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private MetadataLoader infoLoader;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position, so it is null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog; it is saved and restored through the
     * bundle, reapplied by a posted scrollTo after the description text is set, and reset to 0 by
     * showTrackInfo for each new item.
     */
    int trackInfoScrollY;
    /**
     * Title text of the track info dialog; this and the other trackInfo strings live in fields
     * rather than only in the view so they survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the audio
     * service is connected, with the track the service is playing, all on a background thread. It
     * reaches the playlist, both services and the list view through the activity field, and
     * redraws the adapter only if at least one record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio39291 activity;

        /**
         * Nothing is undone on cancellation; onPostExecute repeats the isCancelled check so a
         * cancelled pass never touches the adapter.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Becomes true on any record change so onPostExecute can skip the full adapter redraw
            // when nothing moved.
            boolean refresh = false;

            // Without both a playlist and a connected cache service there is nothing to reconcile,
            // and the task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Get the current settings
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service connected the pass also syncs PLAYING, STREAMING and PAUSED
                // states; playingItem is AudioItem.empty() when the service is on another
                // playlist, so the per-row comparison below is made against a placeholder rather
                // than a track of some other list.
                if (activity.audioService != null) {
                    // Determine whether the audio service is playing the current playlist
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Determine the currently playing item
                    AudioItem playingItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through the list
                    int count = activity.playlist.size();
                    // The count is read once before the loop, and cancellation is polled once per
                    // item, so onStop's cancel(true) ends the pass between items rather than
                    // mid-update.
                    for (int i = 0; i < count; ++i) {
                        // Stop if task cancelled
                        if (isCancelled()) {
                            break;
                        }

                        // Get the next item
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped without affecting the result.
                        if (item != null) {
                            // Get the item's source
                            String source = item.uri;

                            // Determine if the item is the currently playing item
                            boolean playingThisItem = item.isSameAs(playingItem);

                            // Only items the cache service already tracks have a record to
                            // correct; untracked items go straight to the playback sync further
                            // down.
                            if (activity.cacheService.isTracked(source)) {
                                // Get the cache info
                                CacheItem cacheItem = activity.cacheService.getCacheItem(source);

                                // Make sure the state is correct
                                if (cacheItem.cached) {
                                    // Item was marked as a favorite
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        // But no longer exists in cache
                                        activity.cacheService.setFlag(source, false);
                                        // Example: a flagged item whose cached file was deleted,
                                        // or any flagged item while caching is turned off in
                                        // CacheSettings, loses its flag here and forces a redraw.
                                        refresh = true;
                                    }
                                } else {
                                    // A downloaded but unflagged record is resolved one way or the
                                    // other: the flag is set when caching is on and the file is
                                    // present, otherwise the state drops to NONE; both outcomes
                                    // count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure it wasn't removed
                                        if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                            // It's still there, so mark as favorite
                                            activity.cacheService.setFlag(source, true);
                                        } else {
                                            // It's not there anymore, so set its state to none
                                            activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download enabled, a queued record is handed to the
                                // cache service unless the item is not downloadable or is a live
                                // stream, in which case it simply stays queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Attempt to queue it for download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for an item the
                                    // service is not currently playing from this playlist is
                                    // demoted to STOPPED, e.g. the previous track after the
                                    // service advanced.
                                    if (!playlistIsCurrent || !playingThisItem) {
                                        // Not playing, so set its state to stopped
                                        activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // Make sure the audio service and this item are in sync
                            if (playlistIsCurrent) {
                                // For the service's current item the record is overwritten from
                                // the live service state; a stopped service leaves it untouched
                                // because neither isPlaying nor isPaused is true.
                                if (playingThisItem) {
                                    // Determine if it's paused or playing
                                    if (activity.audioService.isPlaying()) {
                                        // Streaming playback is recorded as STREAMING and local
                                        // playback as PLAYING.
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                        }
                                        refresh = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Iterate through the list and check for changes in the cached content
                    int count = activity.playlist.size();
                    // Without the audio service only the on-disk checks run; playback states are
                    // left as they are since there is no current item to compare against.
                    for (int i = 0; i < count; ++i) {
                        // Stop if task cancelled
                        if (isCancelled()) {
                            break;
                        }

                        // Get the next item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Get the item's source
                            String source = item.uri;

                            if (activity.cacheService.isTracked(source)) {
                                // Get the cache info
                                CacheItem cacheItem = activity.cacheService.getCacheItem(source);

                                // Make sure the state is correct
                                if (cacheItem.cached) {
                                    // Item was marked as a favorite
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        // But no longer exists in cache
                                        activity.cacheService.setFlag(source, false);
                                        refresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure it wasn't removed
                                        if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                            // It's still there, so mark as favorite
                                            activity.cacheService.setFlag(source, true);
                                        } else {
                                            // It's not there anymore, so set its state to none
                                            activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to match the AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(refresh);
        }

        /**
         * Runs on the UI thread after doInBackground, which is why the adapter may be touched here
         * and not in the background pass.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // If cancelled, stop now
            if (isCancelled()) {
                return;
            }

            // Only refresh if there was at least one change
            if (result) {
                // notifyDataSetChanged redraws every row because the pass does not record which
                // positions changed.
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Listener and bitrate summary for live streams built by showTrackInfo; an empty string hides
     * the stream section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(DIALOG_GETTING_TRACK_INFO), read by
     * onPrepareDialog to choose a task, parceled into the bundle so an interrupted lookup can
     * restart after recreation, and cleared when results are shown or the progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it; showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewTrackInfo against an item's uri and round-tripped through the bundle under
     * the key LastBad7Html; volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastInfoUrl;
    /**
     * Ids for the managed showDialog mechanism; onCreateDialog builds each dialog once and
     * onPrepareDialog refreshes it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True when the playlist comes from the playlist manager rather than being built inline; it
     * gates saving in onStop and reloading in onRestart, and is carried across recreation in the
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both the playlist and the service are ready; refreshList and
     * onServiceConnected consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Rotation constant of the default display read in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the fixed key none.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from resources on each call rather than cached.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio39291_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores dialog and status state from the bundle, then either builds the
     * playlist inline or asks the playlist manager for it. The order matters: playlistView and
     * layoutManager must exist before refreshList runs, and showingTrackInfo must be restored
     * before the load age is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39291_activity_title);

        // The stub is only present before it has been inflated; once inflated it leaves the
        // hierarchy, so a lookup that returns null simply skips this block.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View layout = musicControls.inflate();
            if (layout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility later; the other buttons only need the click listener.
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

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Get a handle to the play queue view
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Improves performance if size doesn't change
        playlistView.setHasFixedSize(true);

        // Kept in a field so savePlaylistPosition can read the first visible row and refreshList
        // can scroll back to it.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // True when the bundle shows the info dialog was open or a lookup was in flight; either
        // case makes the playlist load below use max age 0 instead of one day.
        boolean restoringTrackInfo;

        // Get state information from bundle
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastInfoUrl = savedInstanceState.getString("LastBad7Html");

            // A parceled pending item means a lookup was interrupted by recreation; when the
            // managed progress dialog is restored, onPrepareDialog reads pendingItem and starts
            // the lookup again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top, because the offset is only saved while the info dialog is
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed to the view at once, so it shows before the service
            // reconnects and refreshPlaybackState decides whether to replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags restore the refresh menu state; onCreateOptionsMenu reads them when the
            // menu is rebuilt after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the intent, so a rotation does not replay the AutoPlayTrack
        // request; -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this activity decides how to obtain
        // the playlist; otherwise it waits for the manager's broadcast and only restores flags and
        // the refresh animation.
        if (!Audio39291_PlaylistManager.isLoadingOrExpanding(this)) {
            // Saved playlist doesn't exist

            // Use playlist expander to generate the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39291_track_types,
                    R.array.Audio39291_track_files);
            // An expandable playlist is fetched from the saved JSON through the manager; a
            // PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver run a full expand.
            if (playlistExpandable) {

                // Need to show refresh action
                needRefreshAction = true;

                // Generate playlist
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // A normal start accepts a saved playlist up to one day old; while the info
                    // dialog is being restored, max age 0 is passed instead.
                    loadPlaylist(86400000L); // One day
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // Define the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path string is set on the shell playlist built in expandPlaylist.
                builder.path = "Audio39291/" + "playlist_341749_214224_39291";
                builder = builder.addTracks(this, R.array.Audio39291_track_files,
                        R.array.Audio39291_track_titles,
                        R.array.Audio39291_track_descriptions,
                        R.array.Audio39291_track_types);
                // Set other properties
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from shared preferences through getShuffleMode and getRepeatMode, so
                // a rebuilt playlist keeps the user's last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // Build the playlist
                playlist = builder.build();

                // Generate the play queue using the playlist
                refreshList();
            }
        } else {
            // Saved playlist exists, restore it
            if (savedInstanceState == null) {
                // On a fresh launch while the manager is busy, the expandable flag and the refresh
                // action are computed here; after recreation both came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39291_track_types,
                        R.array.Audio39291_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Should the refresh animation be started?
            if (Audio39291_PlaylistManager.isExpanding(this)) {
                // The manager is already expanding, so the refresh animation is requested now;
                // startRefreshing defers it through startProgressWhenReady until the menu exists.
                startRefreshing();
            }
        }

        // Allow the volume controls to be used during playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply ad settings
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // displayRotation stays -1 when no default display is returned.
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Use the default track color
        applyToolbarColors(-1);
    }

    /**
     * Starting tint values used until applyToolbarColors resolves the theme; updateShuffleIcon and
     * updateRepeatIcon tint with whatever these fields hold at that moment.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Resolves the primary and secondary control colors and tints the buttons and the title and
     * time texts with them. -1 selects the toolbar theme's primary color; if the theme attribute
     * resolves to 0 the previous primary is kept, and the secondary then equals the primary.
     */
    private void applyToolbarColors(int newColor) {
        // Apply primary color
        if (newColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            // Set primary color to the new color
            primaryColor = newColor;
        }

        // Set up default secondary color
        secondaryColor = primaryColor;

        // Attempt to use the secondary color
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // The secondary color is derived from the theme together with the primary just chosen, so
        // this step has to come after the primary is settled.
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Apply the primary color to the play button
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icon's color with the tint while keeping the icon's alpha shape.
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the primary color to the pause button
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the primary color to the track title
        TextView layout = (TextView) findViewById(R.id.track_title);
        if (layout != null) {
            layout.setTextColor(primaryColor);
        }

        // Apply the primary color to the current time
        layout = (TextView) findViewById(R.id.time_current);
        if (layout != null) {
            layout.setTextColor(primaryColor);
        }

        // Apply the primary color to the previous button
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the primary color to the next button
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the secondary color to the shuffle button
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Shuffle and repeat start with the secondary tint; updateShuffleIcon and
            // updateRepeatIcon switch an active mode to the primary tint later.
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the secondary color to the repeat button
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the primary color to the total time
        layout = (TextView) findViewById(R.id.time_total);
        if (layout != null) {
            layout.setTextColor(primaryColor);
        }
    }

    /**
     * A toolbar color of -1 leaves the controls background untouched; the track color is passed
     * on, where -1 again means the theme's primary.
     */
    @Override
    protected final void applyColors(int primaryToolbarColor, int currentTrackColor) {
        if (primaryToolbarColor != -1) {
            // Apply primary color to controls layout
            controlsColor = primaryToolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarColors(currentTrackColor);
    }

    /**
     * Lower-cases the prefix and appends _event, giving audio_event.
     */
    private static final String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Service connection
    private boolean serviceBound = false;
    /**
     * serviceBound tracks a live connection and bindRequested a bind in flight; both must be false
     * before onStart binds, so a second onStart during a pending bind does not bind twice, and
     * onStop resets both after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Binds the audio service, registers the three local receivers, then refreshes the controls.
     * On a first start the service reference is still null at that refresh, so the idle state
     * shows until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type from previously saved preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to service if not already bound
        if (!serviceBound && !bindRequested) {
            // Marked before bindService is called so the guard above holds while the bind
            // completes asynchronously.
            bindRequested = true;

            // Bind to service
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection result arrives later
            // in serviceConnection.onServiceConnected.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioReceiver == null) {
            // 1. Create a new filter and add actions to it
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is listed there, so
            // adding DEFAULT lets the broadcasts match whether or not they carry that category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // 2. Instantiate a new BroadcastReceiver
            audioReceiver = new AudioServiceReceiver();
            // 3. Register local broadcast receiver
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register set ringtone receiver
        if (ringtoneReceiver == null) {
            // 1. Create a new filter and add actions to it
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // 2. Instantiate a new BroadcastReceiver
            ringtoneReceiver = new SetRingtoneReceiver();
            // 3. Register local broadcast receiver
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null) {
            // 1. Create a new filter and add actions to it
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Five manager outcomes are routed to PlaylistManagerReceiver, which acts on LOADED,
            // NOT_LOADED, EXPANDED and ERROR and has no branch for SAVED.
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // 2. Instantiate a new BroadcastReceiver
            playlistReceiver = new PlaylistManagerReceiver();
            // 3. Register local broadcast receiver
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refresh the playback controls
        refreshPlaybackState();
    }

    /**
     * Runs only when coming back from the stopped state, before onStart. For an expandable
     * playlist it follows up on what the manager recorded while the screen was hidden: an expanded
     * status starts a new expand, a saved one a reload with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Update ad settings
            AdManager.refresh();

            // Get the current state of the playlist
            PlaylistStatus status = Audio39291_PlaylistManager.getStatus(this);

            // Update playlist if needed
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // One day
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
     * Stores the list scroll row and the playlist's state and current index each time the activity
     * leaves the foreground, so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current playlist position
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Update ads if needed
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in a fixed order: save the playlist while the field still holds it, cancel the
     * background sync, unbind, then unregister the receivers so no broadcast reaches a stopped
     * screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved before unbinding, but only if the manager is not saving or expanding
        // it.
        if (playlistExpandable) {
            // Save playlist for later reference
            if (!Audio39291_PlaylistManager.isSavingOrExpanding(this)) {
                // Skipped while the manager is itself saving or expanding into the same JSON file.
                savePlaylist();
            }
        }

        // Terminate the cache sync task if needed
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // Both flags are reset here because onServiceDisconnected is not called for an
            // explicit unbind; audioService keeps its reference until onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister audio service receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister set ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        titleView = null;
        // Dropping these cached views makes setTrackTitle and refreshPlaybackState look them up
        // again after the next start.
        seekBar = null;

        // Stop the refresh animation if needed
        stopRefreshing();
    }

    /**
     * Cancels an in-flight info lookup and stops the blink timer before the activity goes away;
     * audioService is dropped here and not in onStop.
     */
    @Override
    protected void onDestroy() {
        // Cancel the track info task if running
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        if (mBlinker != null) {
            mBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Called during a configuration change before the activity is recreated; onPause resets the
     * flag set here.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back, so the key strings in both places must stay
     * identical.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null pendingItem is not written, so onCreate's getParcelable returns null and no
        // lookup is restarted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is stored and onCreate defaults the offset to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the current scroll position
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
     * Expands the playlist and refreshes the play queue.
     */
    private void expandPlaylist() {
        // Launch the service
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39291_PlaylistManager.class);

        // Define the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The shell playlist carries only path, modes and owner; the manager receives the array
        // resource ids below to fill in the tracks, and the shell is registered with the manager
        // before the service is started.
        builder.path = "Audio39291/" + "playlist_341749_214224_39291";
        // Set other properties
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Build the playlist
        Audio39291_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the track resources to be loaded by the service
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39291_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39291_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39291_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39291_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39291_playlist.json");
        // Asks the manager to write the expanded result to the same JSON file that loadPlaylist
        // and savePlaylist use, which is why the EXPANDED branch of the receiver does not save
        // again.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Completion arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both
        // paths stop the refresh animation started next.
        startService(intent);

        // Start the refreshing animation
        startRefreshing();
    }

    /**
     * Points the adapter at the current playlist, restores the saved scroll row, then consumes an
     * autoplay request when the service is bound. It runs after each playlist swap so the adapter
     * does not keep showing a replaced playlist.
     */
    private void refreshList() {
        // Make sure the play queue view isn't null
        if (playlistView == null) {
            return;
        }

        // Does the adapter already exist?
        if (playlistView.getAdapter() == null) {
            // Set the list adapter
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39291));
        } else {
            // Refresh the list
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get previous position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaylistPosition; 0, the top, when nothing was saved
            // yet.
            int listIndex = preferences.getInt("listIndex", 0);
            // Set the list view position if manager available
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Does the user wish to start playing right away?
        if (playlist != null && audioService != null) {
            // Autoplay waits for both the playlist and the service; when the service is missing,
            // autoPlayTrack stays set and onServiceConnected serves it instead.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. Example: a service paused on this playlist is left paused, one paused
                // on another playlist is switched to the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so an explicit request fires at most once.
                autoPlayTrack = -1;
            } else {
                // No explicit track and no pending request: return before autoPlayPending is
                // touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    // Start playing the first track
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions such as -1 are ignored; any other position is played and logged as a Play
     * event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Log the event
        getEventName();
        getString(R.string.Audio39291_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39291");
    }

    /**
     * Moves the playlist cursor, then sends the play action with the index to the service. Nothing
     * is sent when the adapter has no item at the index or the service is not connected.
     */
    private void playTrack(int index) {
        // Set the current track number
        if (playlist != null) {
            // The cursor moves first and even when no play request follows.
            playlist.setCurrentIndex(index);
        }

        // Get the currently selected content
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The service is handed this activity's playlist object before the start command, so
            // the index it receives refers to these items.
            audioService.setPlaylist(playlist);

            // Since a new track is being played, make sure position is reset to 0
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Launch the service
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            // startService keeps the service running independently of the binding and delivers the
            // track index as an extra.
            startService(intent);

            // Clear the track title field
            titleView = null;

            // If the binding was lost, the same play intent is reused for bindService and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                // Start and bind to the service
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update the UI
            refreshPlaybackState();
        }
    }

    /**
     * One named preferences file holds REPEAT_MODE and PLAYLIST_MODE; the list position is kept
     * separately through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then persists it so
     * getRepeatMode returns it on the next launch. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Notify the audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the playlist property
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the icon
        updateRepeatIcon(repeatMode);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the alert toast text if needed
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be a different
     * object. Turning shuffle on shuffles the local list, then shuffles the service's list only if
     * hasSameOrder says it differs from the local order, so a shared object is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set the playlist property
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SEQUENTIAL only changes the mode field and does not reorder anything
            // here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    // With no local playlist the service's list is shuffled unconditionally.
                    audioPlaylist.shuffle();
                }
            }
        }

        // Update the icon
        updateShuffleIcon(shuffleMode);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show the alert toast text if needed
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the stored default; valueOf never returns null, so the
     * fallbacks below are reached only when getPrefs yields null. A stored name matching no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get from preferences
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Return the default
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode with SEQUENTIAL as the default; menus and icon updates call it
     * on every refresh, so preferences are read each time.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get from preferences
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Return the default
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index; nothing at all is written while layoutManager is
     * null.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Share menu item
    private boolean shareMenuEnabled = true;

    /**
     * Assigned only here, so onCreateOptionsMenu always keeps the share action.
     */
    private boolean showShareAction = true;
    /**
     * Holds the refresh item only while it is in the menu; startRefreshing and stopRefreshing
     * animate it, and a null value defers a start through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh start that arrived before the menu existed; onCreateOptionsMenu replays
     * it, and the flag survives recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Inflates the options menu, pins share as an action with its icon, and keeps or removes the
     * refresh item depending on needRefreshAction. A refresh animation requested before the menu
     * existed is started once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Show the share action item
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Use the share icon image
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Get the refresh menu item
            refreshItem = menu.findItem(R.id.refresh);

            // Should the refresh animation be started?
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            // Remove the refresh item
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs before each menu display and checks the radio items that match the persisted modes, so
     * the submenus follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the proper item in the shuffle mode submenu
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                MenuItem radioButton = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        // Check the proper item in the repeat mode submenu
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default choice, and any mode besides ONE_TRACK or ALL_TRACKS also
                // lands on it.
                int radioButtonId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem radioButton = repeatModeMenu.findItem(radioButtonId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and submenu choices; unhandled items fall through to the base class. The
     * shuffle cases leave handled false, so those clicks also reach super after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no current track toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Launch the service
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll row is saved first because the expand replaces the adapter's data, and
            // refreshList restores the row from preferences when the new playlist arrives.
            case R.id.refresh:
                // Save the current playlist position
                savePlaylistPosition();

                // Expand the playlist
                expandPlaylist();

                // Log the event
                getEventName();
                getString(R.string.Audio39291_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39291");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices are applied only with a playlist; without one they fall through to
            // super.
            case R.id.repeat_mode_off:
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

            // Share text comes from the service's now-playing text plus the uri of a remote
            // current item, else from the playlist's current item through buildShareText, and
            // ListNames supplies a name only when the text is still empty.
            case R.id.share: {
                // Get the current track
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder counts as no title. Example:
                    // now-playing text Track 1 and a remote current item give the listening_to
                    // string for Track 1, then a space and the uri.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Get the URI if required
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means the playlist has no current item, so that branch
                    // is not taken.
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // Use the playlist name instead
                    shareText = getString(R.string.listening_to,
                            ListNames.getName(this, currentTrackIndex));
                }

                // Share the current track
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }
        // A handled item stops here; anything else is passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds the same playlist as the local one by
     * isSamePlaylist; it gates the transport, seek and broadcast handling.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids double as permission request codes in requestStoragePermission and
     * onRequestPermissionsResult, so they must stay distinct from each other and from other
     * request codes in this activity.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_TASK = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED_SONG = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE_ITEM = 19;

    // Context menu item ringtone option
    private boolean ringtoneEnabled = false;

    // Context menu item notification sound option
    private boolean notificationEnabled = false;

    // Context menu item alarm sound option
    private boolean alarmEnabled = false;

    /**
     * Builds a per-row menu where every item's id is the row position and its group names the
     * action, so onContextItemSelected recovers both from the MenuItem. The sound options appear
     * only when their flags are on, and the ringtone option also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets a generic header but no track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Pending context menu group
    private int pendingGroup = -1;

    // Pending context menu item ID
    private int pendingItemId = -1;

    /**
     * Dispatches on the group id with the row position taken from the item id; handled groups
     * return true and unknown groups go to super, as does an id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound actions first need write-settings access: when it is granted the
                        // flow moves on to the storage permission, otherwise the user is sent to
                        // system settings and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            // Request storage permission
                            requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        } else {
                            // Request write settings permission
                            requestSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // Request storage permission
                            requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        } else {
                            // Request write settings permission
                            requestSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // Request storage permission
                            requestStoragePermission(CONTEXT_MENU_GROUP_ALARM, position);
                        } else {
                            // Request write settings permission
                            requestSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    // Use the playlist name instead
                                    shareText = getString(R.string.listening_to,
                                            ListNames.getName(this, currentTrackIndex));
                                }

                                // Share the selected track
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        // Get the selected item
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked in pendingItem before showDialog because
                            // onPrepareDialog of the progress dialog reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Playing a cached song goes through the same playTrack path as a plain play.
                case CONTEXT_MENU_GROUP_PLAY_CACHED_SONG:
                    playTrack(position);

                    // Log the event
                    getEventName();
                    getString(R.string.Audio39291_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39291");
                    break;

                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    playTrack(position);

                    // Log the event
                    getEventName();
                    getString(R.string.Audio39291_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39291");
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and non-downloadable items are skipped without any
                        // feedback.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With the cache service connected the download is queued directly;
                            // otherwise an intent carries the uri to AudioCacheService with
                            // autoplay off.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // Create a download request
                                Intent intent = new Intent(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        // Add the selected item to the download queue, but only
                        //   if it isn't a streaming URI.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With flags 0, an existing PendingIntent with an equal intent and the
                            // same request code would be returned with its old extras, so a fresh
                            // code for each request keeps this track's index and title.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;

                            // Title of the item being downloaded
                            String trackTitle = audioItem.title;

                            // Set extra parameters for the explicit intent request
                            Intent actionIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // This intent starts playback once the download completes; it carries
                            // the row index, player type, playlist id, manager prefix, the title
                            // when present, and a PendingIntent that loads
                            // Audio39291_playlist.json through the manager.
                            actionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                            actionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                actionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            actionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39291_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                actionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", trackTitle);
                            }

                            // Set the load intent for the playlist manager
                            Intent loadIntent = Audio39291_PlaylistManager.createLoadIntent(this, "Audio39291_playlist.json");
                            actionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode,
                                    actionIntent, 0);

                            // Was the pending intent object properly instantiated?
                            if (intent != null) {
                                if (cacheService != null) {
                                    // Schedule the source for download
                                    cacheService.startDownload(audioItem.uri,
                                            false,
                                            true, // Auto play
                                            intent);
                                } else {
                                    // Create a download request
                                    Intent downloadIntent = new Intent(
                                            "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                            intent);
                                    startService(downloadIntent);
                                }

                                // Log the event
                                getEventName();
                                getString(R.string.Audio39291_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39291");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CANCEL_TASK: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_DELETE_CACHE_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletion goes straight to the cache service when connected, else
                                // through a DELETE intent carrying the uri.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Create a delete request
                                Intent intent = new Intent(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                    // Pause and stop act only on the row that is the service's current track in
                    // this playlist; on other rows they do nothing but still report the item as
                    // handled.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Reset track progress
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // Pause playback
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Reset track progress
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // Stop playback
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_RESET_POSITION:
                    // Resetting the position on the current track seeks the service to 0 and
                    // zeroes the cached progress; on any other row only the cached progress is
                    // zeroed, which needs the cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // Reset track progress
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        // The adapter is redrawn only if one of the two resets ran.
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the group and row, then runs setAsSound at once when storage write access is already
     * granted, or requests it with the group as request code, after a rationale dialog when the
     * system asks for one. The pending pair is cleared when the action runs, is declined or is
     * cancelled; a granted request resumes in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int group, int position) {
        // Save the pending item info
        pendingGroup = group;
        pendingItemId = position;

        // Check if the permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Check whether rationale is needed for the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the rationale
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio39291.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingGroup);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending item
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear the pending item
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // Request the storage permission
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, group);
            }
        } else {
            // Permission already granted, perform the action for the group
            switch (group) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending item
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument;
     * dismissing the dialog another way goes to the cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes are the context-menu group ids and the row comes from pendingItemId, saved
     * before the request; an empty grantResults array counts as denied. The pending pair is
     * cleared for every code, including ones handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending item
        pendingGroup = -1;
        pendingItemId = -1;
    }

    // App settings activity request code
    private static final int APP_SETTINGS_REQUESTED = 50;

    /**
     * Write-settings access cannot be granted through the runtime permission dialog, so after the
     * rationale the user is sent to the system write-settings screen for this package, and the
     * answer is checked in onActivityResult with APP_SETTINGS_REQUESTED.
     */
    private void requestSettingsPermission(int group, int position) {
        // Save the pending item info
        pendingGroup = group;
        pendingItemId = position;

        // Must show a rationale before requesting the permission
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission using the app settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen for this app only.
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, APP_SETTINGS_REQUESTED);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending item
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the pending item
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Receives lookup results, clears the task fields at once and posts the dialog work to the UI
     * handler, so it can be called from a task callback. A null or empty ShoutcastInfo shows only
     * the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clear the task
        infoTask = null;
        pendingItem = null;

        // Show the dialog from the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // instance itself is excluded, not another object with blank fields.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Get the line terminator from system
                        String separator = System.getProperty("line.separator");

                        // Include the stream title with the item title if available
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title T and song title S give T, two line separators,
                            // then S.
                            trackInfoTitle = item.title + separator +
                                    separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream status info
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        separator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        // Use the item title
                        trackInfoTitle = item.title;
                        // An empty string hides the stream section in onPrepareDialog; with info
                        // the section lists online state, current and unique listeners, peak, max
                        // and bitrate, one per line.
                        trackInfoShoutcast = "";
                    }

                    // Clear the metadata info
                    trackInfoArtist = "";
                    // Artist, album and year are blanked here (a file's tags come through
                    // Audio39291$17), so onPrepareDialog hides those sections instead of showing
                    // values from an earlier track.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Use the item description
                    trackInfoDescription = item.description;

                    // Reset the scroll view to the top
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Only the analytics label depends on whether the uri differs from
                    // lastInfoUrl; the dialog is shown either way.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastInfoUrl; while lastInfoUrl is null every non-null
     * url counts as new.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastInfoUrl);
    }

    /**
     * Creates each managed dialog once per id; per-show content is handled by onPrepareDialog,
     * which fills the info view and starts lookups.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent because the AlertDialog supplies its own container;
                // the reference is kept for onPrepareDialog and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Define the dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                // Set dialog properties
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removeDialog
                // discards the dialog so the next showDialog builds it again; with no stored task
                // the listener does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task if possible
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog it copies the stored strings into the view and hides each section whose
     * text is null or empty. For the progress dialog it starts the lookup that fits pendingItem,
     * so each show of that id starts one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Update the dialog prior to displaying it
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // An empty or null title shows the track_has_no_title text rather than
                            // a blank line.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a section are shown or hidden together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the previous position
                            final ScrollView scroll = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after the new description text has been
                            // laid out.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Stream or file?
                    if (audioItem.type.isLiveStream()) {
                        // A live stream with a new uri gets a StreamInfoTask; one whose uri equals
                        // lastInfoUrl skips the fetch and shows the dialog without stream details.
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingItem = audioItem;
                            // infoTask is set before execute so the progress dialog's cancel
                            // listener can stop the task.
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio39291$16(this, audioItem));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // Show the track info without stream details
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };
                    // Assets are opened by file descriptor, prefixed with the playlist's folder
                    // when set; an IOException, for example a missing or compressed asset, falls
                    // back to showing the dialog without tags.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio39291$17(this, audioItem));
                        infoTask = assetTask;
                        try {
                            String remoteName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                remoteName = folder + "/" + remoteName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(remoteName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clear the task
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other non-stream item is read by FileInfoTask from its uri.
                    FileInfoTask fileTask = new FileInfoTask(new Audio39291$17(this, audioItem));
                    infoTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Remove the progress dialog from the UI thread
                if (handler != null) {
                    // With no pending item there is nothing to look up. The progress dialog is
                    // removed, with a toast, after the current prepare pass ends.
                    handler.post(new Audio39291$19(this));
                }

                // Log the error
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }

            default:
                break;
        }
    }

    /**
     * Back from the write-settings screen: if access is now granted and a group and row are
     * pending, the flow continues with the storage permission; otherwise the pending pair is
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == APP_SETTINGS_REQUESTED) {
            // Check for new settings permission
            if (canWriteSettings()) {
                // Retry the last operation
                if (pendingGroup != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingGroup, pendingItemId);
                }
            } else {
                // Clear the pending context menu item
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service is treated as having a phone, so only a device reporting
     * PHONE_TYPE_NONE is excluded.
     */
    private boolean hasPhoneService() {
        // Get a handle to the telephony manager
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A device with a phone radio can use ringtones
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, a phone radio is present; each failure shows
     * its own toast. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {
        // Make sure media storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the selected item
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Make sure this isn't a streaming track
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Make sure it can be set for ringtone
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Show notification of failure
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws, so callers
     * must pass one of those three.
     */
    private String getTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Builds title (album, artist, year) from the parts present, appends the uri for remote items,
     * and wraps the result in listening_to. Example: title T, no album, artist A, year Y gives T
     * (A, Y); with no title the uri alone is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Include album, artist, and year if available
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Include the URI if needed
                if (audioItem.isRemote()) {
                    // title is non-empty on this branch, so a space always separates it from the
                    // uri.
                    shareText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    shareText = title;
                }
            } else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    // Use the URI
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    // Views for the play controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Transport and mode buttons. Play hands this activity's playlist to the service and plays its
     * current index; prev and next go through the service only while it is on this playlist,
     * otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // A play click before the service connects does nothing.
                    if (audioService != null) {
                        // Define the current playlist
                        audioService.setPlaylist(playlist);

                        // Reset the current track position
                        audioService.retryCount = 0;

                        // Start the service playing
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        // Log the event
                        getEventName();
                        getString(R.string.Audio39291_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39291");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Launch the service
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        // Launch the service
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            // Let the play queue know the list data has changed
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            // Let the play queue know the list data has changed
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle button toggles between the two modes and shows a toast naming
                    // the new one.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            // Start the animation on the menu item
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even with no menu, so a stop that comes before the menu is
     * built cancels a pending start.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            // Stop the animation
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Audio controls
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row to start once the service is ready, -1 for none; only a fresh launch sets it from
     * AutoPlayTrack, and it goes back to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * The list shown in the adapter; it can be replaced by the manager's playlist or by the
     * service's copy in onServiceConnected, so code should read the field each time rather than
     * keep its own reference.
     */
    private Playlist playlist;
    /**
     * Index passed to ListNames.getName when building fallback share text.
     */
    int currentTrackIndex = -1;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, then reconciles playlists: when the service
        // holds a non-empty copy of this playlist that object replaces the local one, so order and
        // position follow the service; when it holds none the local playlist is handed over. A
        // pending autoplay request is served last.
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder servicebinder) {
            // Retrieve the service and store it locally
            audioService = (AudioService) ((ServiceBinder) servicebinder).serviceRef.get();
            serviceBound = true;

            // Refresh the playback state
            refreshPlaybackState();

            // A paused track of this playlist starts the blink of the current time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                reduceBlink();
            }

            // Reconciliation needs both a local playlist and the service.
            if (playlist != null && audioService != null) {
                // Get the current playlist
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // Refresh the list view
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist - define it now
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Example: autoPlayTrack 3 while the service already has row 3 of this playlist
                // loaded leaves it running; if the service is stopped, on another playlist or on
                // another row, row 3 is started.
                if (autoPlayTrack >= 0) {
                    // A track the service already has loaded from this playlist is left running.
                    if (audioService.isStopped() || !isPlayingThisPlaylist()
                            || !playlist.isCurrentIndex(autoPlayTrack)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without an explicit track, a pending request starts row 0.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refresh the shuffle and repeat mode icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Called when the service's process goes away unexpectedly; only the flag is cleared
            // and the audioService reference is left as it is.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Once connected, the cache service is given audio_cache.dat through changeFile and
            // Audio39291_cache.dat through mergeAndDelete.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39291_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            infoLoader = null;
        }
    };

    /**
     * Timer for blinking the current time.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible, with blinkVisible holding
        // the state for the next tick; ticks do nothing until setCurrentTime has looked the view
        // up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    // Show
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // Hide
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Toggle visibility state
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    // Updater to update the progress bar periodically
    private Runnable progressUpdater = new Runnable() {

        // Moves the seek bar and current time to the service's position and reposts itself every
        // second while the service reports playing.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 is written to the bar as is and the text shows 0:00.
                if (progress != -1) {
                    // Set progress and the progress text
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    // Reset the progress and text
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Reschedule if still playing
                if (audioService.isPlaying()) {
                    // Once playback stops the chain ends; refreshPlaybackState restarts it when a
                    // Playing broadcast or reconnect arrives.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Refreshes the playback state and updates views.
     */
    private void refreshPlaybackState() {
        // Looked up on every refresh because onStop nulls the field; nothing is updated when the
        // layout has no seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls only while the service is on this playlist; any other case resets to
            // the idle state with the no_track title and redraws the list.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the duration, so progress values share the unit of
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // Set the title
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when it has not been set yet or shows the
                        // no_track placeholder, so an error message or stream title already on
                        // screen survives a refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set cursor
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        // Set the progress
                        seekBar.setProgress(trackPosition);
                        // Set the progress text
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        // Set the progress to 0
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set total time
                    trackPosition = audioService.getDuration();
                    if (trackPosition != -1) {
                        setTotalTime(TimeFormatter.format(trackPosition));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update progress
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Set the progress to 0
                    seekBar.setProgress(0);
                }

                // Add a listener for the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset view state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Make sure the current time is visible
                startBlink();

                // Update the play queue
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The audio service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist, so events about
         * another playlist leave these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the new state
                    String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            // Refresh the cursor position
                            refreshPlaybackState();
                            updatePlayPauseButtons(true);
                            startBlink();
                            break;

                        // Paused starts the blink timer on the current time; Playing, Stopped and
                        // Preparing stop it.
                        case Paused:
                            // Make sure the play/pause buttons are visible
                            updatePlayPauseButtons(false);

                            // Blink the current time
                            reduceBlink();
                            break;

                        case Stopped:
                            // Update the cursor
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            // Make sure the play/pause buttons are visible
                            updatePlayPauseButtons(false);

                            // Make sure the current time is visible
                            startBlink();

                            // Clear the title if needed
                            if (statusText != null && !statusText
                                    .equals(getString(R.string.no_track))) {
                                // On stop the title is blanked unless it already shows the
                                // no_track text.
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new title, the pause button and a zero position
                        // before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Make sure the current time is visible
                            startBlink();

                            // Show the initial position of zero
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // Notify the play queue playback state is changing
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Set the cursor for the seek bar
                        int position = intent.getIntExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        // Set the time text
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows the no_track placeholder; non-empty text is
                    // blanked when the service reports Stopped while a real title is showing.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // Clear the text if the player is stopped
                        if (audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText
                                    .equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    // Set the title text
                    setTrackTitle(text);
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a null message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Set the title text
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Last status text
    private String statusText;

    /**
     * Shows/hides the play and pause buttons in the layout for the currently
     * playing item.
     *
     * @param isPlaying whether an item is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist and play otherwise, so when both buttons
        // exist exactly one is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle mode icon.
     *
     * @param mode the shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Get the image button
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SHUFFLE keeps the current drawable and switches to the primary tint; every other mode
        // resets the drawable and uses the secondary tint.
        if (imageButton != null) {
            // Set the shuffle mode icon
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat mode icon.
     *
     * @param mode the repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both with the
        // primary tint; OFF and any other mode use the plain drawable with the secondary tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Set the repeat mode icon
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused so rapid mode changes replace the shown text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up once and cached; when it is missing the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a title view, so refreshPlaybackState and the
        // receiver can compare against it and onSaveInstanceState can store it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinker and shows the current time.
     */
    private void startBlink() {
        // Stops the timer and leaves the time visible; does nothing until setCurrentTime has
        // cached currentTimeView.
        if (mBlinker != null && currentTimeView != null) {
            mBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void reduceBlink() {
        // Starts the timer; startBlink is the method that stops it.
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Returns whether the cached file exists.
     */
    private boolean cacheFileExists(String fileName) {
        // False without a cache service or a non-empty file name; otherwise checks whether the
        // path the service builds for the name exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track where possible.
     */
    private void setCurrentPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service's playlist does not match the
        // activity's and is a different playlist from newPlaylist, it returns without handing
        // anything over; when it is the same playlist, the service's current track is located in
        // newPlaylist, first by item and then by uri, and made current. newPlaylist also takes the
        // service's playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // is actually on. Example: index 5 while the current item sits at 7 in
                    // newPlaylist makes the index 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The ringtone service receiver.
     */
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
     * The audio cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The playlist manager service receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED swaps in the manager's playlist with the saved modes, pushes it to the
            // service and the adapter, saves it back and refreshes the controls.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap because the comparison is against the old local
                // playlist; true when the service has no playlist or the same one.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve the repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap because getRepeatMode and getShuffleMode can fall
                // back to the playlist field.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the playlist
                Playlist loadedPlaylist = Audio39291_PlaylistManager.getCurrentPlaylist();

                // Make sure it's not null
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes for the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service playlist
                    setCurrentPlaylist(playlist);

                    // Update the play queue
                    refreshList();

                    // Show shuffle and repeat state icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save to persistent storage
                    savePlaylist();

                    // When the service had this playlist or none, the new object is set on it
                    // again and its retry count zeroed.
                    if (samePlaylist) {
                        // Make sure the current track position is zero
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Refresh the playback state
                    refreshPlaybackState();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        reduceBlink();
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows the same swap as LOADED but does not save, since the expand
                // request already asked the manager to save, and it ends the refresh animation.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve the repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the playlist
                Playlist loadedPlaylist = Audio39291_PlaylistManager.getCurrentPlaylist();

                // Make sure it's not null
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes for the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service playlist
                    setCurrentPlaylist(playlist);

                    // Refresh the playlist list view
                    refreshList();

                    // Shuffle and repeat state icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        // Make sure the current track position is zero
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshing();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status from the intent
                String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation.
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio39291_playlist.json with maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.action.LOAD", null,
                this, Audio39291_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39291_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is placed in the manager's
     * static slot before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.action.SAVE", null,
                this, Audio39291_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39291_playlist.json");

        // Set the playlist to save
        Audio39291_PlaylistManager.setCurrentPlaylist(playlist);

        // Send the save request
        startService(intent);
    }

}
