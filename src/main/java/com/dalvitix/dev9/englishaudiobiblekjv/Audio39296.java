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

import com.dalvitix.dev9.englishaudiobiblekjv.AudioService.PlaybackState;
import com.dalvitix.dev9.englishaudiobiblekjv.CacheItem.CacheState;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.AdvanceReason;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.LoadMode;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistBuilder;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.RepeatMode;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio39296 extends AndromoActivity implements
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener,
        View.OnClickListener {

    /**
     * Ad management component
     */
    private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();

    private static boolean firstLaunch = true;

    /**
     * Fallback used when an asset's metadata cannot be opened: it shows the track info dialog with
     * only the item's own title and description, blanking album, artist, year and stream fields
     * and resetting the scroll position. onPrepareDialog posts it after an IOException, and run()
     * posts the real work to the activity handler again, so the dialog swap happens on a later
     * pass of the main loop, after onPrepareDialog has returned.
     */
    final class TrackInfoErrorRunnable implements Runnable {

        private Audio39296 activity;
        private AudioItem item;

        TrackInfoErrorRunnable(Audio39296 callerInstance, AudioItem audioItem) {
            activity = callerInstance;
            item = audioItem;
        }

        @Override
        public void run() {
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // removeDialog rather than dismiss drops the managed wait dialog
                        // completely, so it is not re-created and shown again when the activity
                        // restores its managed dialogs.
                        activity.removeDialog(DIALOG_WAIT);
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoAlbum = "";
                        activity.trackInfoArtist = "";
                        activity.trackInfoYear = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoScrollY = 0;
                        // showingTrackInfo must be true before showDialog, because onPrepareDialog
                        // fills the track info views only when this flag is set.
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Removes the wait dialog and shows an error toast when it was prepared without an item to
     * look up.
     */
    final class MissingItemRunnable implements Runnable {

        private Audio39296 activity;

        MissingItemRunnable(Audio39296 callerInstance) {
            activity = callerInstance;
        }

        /**
         * onPrepareDialog posts this when the wait dialog is prepared while pendingTrackItem is
         * null; it closes the spinner and reports the failure as a long toast instead of opening
         * an empty info dialog.
         */
        @Override
        public void run() {
            activity.removeDialog(DIALOG_WAIT);
            Toast.makeText(activity,
                    getString(R.string.error_could_not_get_selected_item),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The ads helper is static, so every instance of this screen shares one helper; it is queried
     * with this activity and the fixed key "none".
     */
    @Override
    protected final boolean isHelperEnabled() {
        return adsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39296_activity_title);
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
     * Every load, save and expand request, and the playlist load intent built for
     * download-then-play, pass this same name, so all of them read and write one playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio39296_playlist.json";

    /**
     * Ids for the managed showDialog/removeDialog calls; onCreateDialog and onPrepareDialog both
     * switch on them.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_WAIT = 3;

    /**
     * Values 1 to 3 serve three roles at once: context-menu group ids for the sound actions, the
     * type argument of requestStorageAndSetSound, and the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; it lies outside 1 to 3 so
     * onActivityResult cannot confuse it with a sound type.
     */
    private final static int REQUEST_TO_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Passed to ListNames.getName when share text falls back to a generic message; this class
     * itself never changes it from -1.
     */
    int selectedIndex = -1;

    /**
     * Remember which sound type and playlist position are waiting while the rationale dialog, the
     * system permission prompt or the write-settings screen is open; -1 means nothing is pending,
     * and each decline, cancel or result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated once when the track info dialog is created; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;

    /**
     * Content of the track info dialog, kept in fields so it survives in the saved state and
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched: set by the context menu before the wait dialog opens,
     * read by onPrepareDialog to start the lookup, cleared by showTrackInfo, by cancelling the
     * wait dialog and in onDestroy, and saved as a parcelable so a pending lookup survives
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so cancelling the wait dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared by isNewHtml; when a live stream's URI equals it, the lookup skips the
     * network task and shows empty stream info. volatile makes writes from any thread visible to
     * the UI thread, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes through the playlist manager (load, expand, save) rather than
     * being built straight from the resource arrays; onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first of refreshList or onServiceConnected that finds both a playlist and a
     * service starts track 0, then clears it.
     */
    private boolean startPlayPending;

    /**
     * Set when the framework requests a non-configuration instance during a configuration-change
     * recreation, and reset by the next onPause.
     */
    private boolean retainingInstance;

    /**
     * One toast is reused so rapid shuffle or repeat taps replace the visible message instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * serviceBound becomes true in onServiceConnected; bindingPending stops onStart from issuing a
     * second bindService while one is still in flight. onStop clears both after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Set when cacheConnection connects; where it is null, menu actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Each receiver field doubles as a registered flag: onStart creates and registers only when it
     * is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's list. It can be swapped for the service's instance when both describe the
     * same playlist (onServiceConnected) or for the manager's instance after a load or expand.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after the options menu is built; if a spinner is requested
     * earlier, startProgressWhenReady records it so onCreateOptionsMenu can expand it then.
     * needRefreshAction decides whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; both of its close paths clear it, and it
     * is saved so the dialog content can be restored.
     */
    boolean showingTrackInfo;

    /**
     * statusText mirrors the last text passed to setTrackTitle and is saved across recreation.
     * trackTitleView is cached but set to null in onStop and playTrack, which updateControls
     * treats as a cue to refresh the title.
     */
    private TextView trackTitleView;
    private String statusText;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cached controls. seekBar is looked up again by every updateControls call and set to null in
     * onStop, which also stops position broadcasts and the progress updater from touching it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up lazily; setPlayingControls keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int controlsBackgroundColor;

    /**
     * Default tint for the controls, a mostly opaque white in ARGB, until applyThemeColors
     * replaces it from the theme or from applyColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Dropped when the cache service disconnects.
     */
    private MetadataLoader pendingLoader;

    /**
     * With ringtone, notification and alarm off, the context menu never adds groups 1 to 3, and
     * their handlers in onContextItemSelected do nothing. shareEnabled adds the per-item share
     * entry, shareActionEnabled controls the toolbar share button.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility toggle flipped by each blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, the
     * main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is available.
     */
    private int lastRotation = -1;
    /**
     * Track requested by the "AutoPlayTrack" intent extra on a fresh start; the first of
     * refreshList or onServiceConnected that has both a playlist and the service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the cache service's records for every item of the playlist with the files on disk
     * and with the service's current playback, off the UI thread. It returns whether any record
     * changed so onPostExecute can rebind the list; isCancelled is checked before each item so
     * onStop's cancel ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio39296 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null
                    && activity.audioCacheService != null) {
                // Both cache settings are read once, so the whole pass applies one policy even if
                // the user changes it mid-run.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean forceDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another playlist, currentItem is an empty
                    // placeholder; every later use of isCurrentTrack is also guarded by
                    // isCurrentList, so no item of this list is treated as playing.
                    boolean isCurrentList = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    AudioItem item;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached is cleared when caching is now off or
                                // its file has vanished from disk.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are started only when they
                                // are downloadable and not live streams, because a live stream has
                                // no finite file to fetch.
                                if (forceDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record unchanged.
                            if (isCurrentList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // playlist but no audio service
                    int count = activity.playlist.size();
                    AudioItem item;

                    // Same disk checks as the branch above, but with no service there is no
                    // playback state to mirror or demote; the continue statements skip items
                    // needing no change so changed stays accurate.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Stays false when the playlist or the cache service is missing, so nothing is
            // refreshed.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled run or one that changed nothing leaves the list alone; otherwise every
            // row is rebound to show the new cache states.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation keeps any records already updated during the pass; nothing is rolled back.
         */
        @Override
        protected void onCancelled() {
        }
    }

    // True when the cache service knows the file and it still exists on disk.
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * -1 means no text color was supplied: the primary color then comes from the toolbar theme if
     * one is set, otherwise the current value stays. The secondary color is derived from the
     * primary through the same theme and falls back to the primary. Shuffle and repeat get the
     * secondary tint here, but updateShuffleIcon and updateRepeatIcon later retint them by mode.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils
                        .getThemedContext(this, styleId));
            }
        } else {
            primaryColor = primaryTextColor;
        }

        secondaryColor = primaryColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A status bar color of -1 leaves the control bar background unchanged; the text color is
     * passed on to applyThemeColors with the same -1 convention.
     */
    @Override
    protected final void applyColors(int statusBarColor, int primaryTextColor) {
        if (statusBarColor != -1) {
            controlsBackgroundColor = statusBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(primaryTextColor);
    }

    /**
     * Wires the controls and list, restores saved dialog and refresh state, and obtains the
     * playlist: loaded through the manager when expandable, built from resources otherwise, or
     * left to an in-flight manager request. Receivers and service binding wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39296_activity_title);

        // The control bar is inflated from a ViewStub; with the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control routes its click to this activity's onClick, which switches on the view
        // id.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // improves performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoredGetTrackInfo becomes true when the info dialog was showing or a lookup was in
        // progress; it forces a fresh playlist load with a max age of 0 below.
        boolean restoredGetTrackInfo;
        if (savedInstanceState != null) {
            restoredGetTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredGetTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved title is re-applied, so a fresh start keeps the layout's
            // default text until updateControls runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredGetTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // While the manager is idle this screen starts its own request; otherwise it waits for the
        // running one's broadcast.
        if (!Audio39296_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39296_track_types,
                    R.array.Audio39296_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 hours, 24 × 60 × 60 × 1000 = 86,400,000 ms, normally, and 0
                // when a track info dialog or lookup is being restored.
                long maxAgeMillis = !showingTrackInfo && !restoredGetTrackInfo ? 24l * 60l * 60l * 1000l
                        : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from the title, description, type
                // and file arrays with the stored shuffle and repeat modes, then shown at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Audio39296/playlist_341749_214224_39296";
                PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39296_track_files,
                        R.array.Audio39296_track_titles,
                        R.array.Audio39296_track_descriptions,
                        R.array.Audio39296_track_types);
                resourceBuilder.loadMode = LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39296_track_types,
                        R.array.Audio39296_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39296_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the text color from the theme.
        applyThemeColors(-1);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService with a START intent; BIND_AUTO_CREATE creates it if needed, and playback
     * continues only through startService calls made later. Three local receivers are registered,
     * then updateControls runs before the connection callback, so it reflects whatever service
     * reference is still held from an earlier start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindingPending) {
                bindingPending = true;
                Intent playIntent = new Intent(
                        "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        updateControls();
    }

    /**
     * Only expandable lists react here: depending on the manager status, an expanded list is
     * expanded again and a saved one is reloaded with the 86,400,000 ms (24-hour) max age; other
     * statuses leave the list as is. The int product fits in an int and widens to long.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39296_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Saves scroll position and playback position before the screen may be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown order: save the playlist while it is still current, cancel the sync task, unbind,
     * unregister all three receivers, drop cached views, then collapse the refresh spinner. The
     * audioService reference itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so no further request is
        // queued behind it.
        if (playlistExpandable && !Audio39296_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a running lookup and stops the blinker before super so no callback touches the
     * activity after destruction.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks a configuration-change recreation; nothing custom is retained, the base result is
     * returned as is.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here pair one to one with the reads in onCreate. The pending item is written only when
     * a lookup is running, so its absence means none was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise
        // nothing is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollview = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState
                .putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with a playlist built without tracks but carrying the path, modes and
     * owner class, then passes the four resource array ids, the file name and
     * SAVE_AFTER_EXPANDING; the result returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39296_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio39296/playlist_341749_214224_39296";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39296_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39296_track_files);
        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39296_track_titles);
        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39296_track_descriptions);
        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39296_track_types);
        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner is shown after starting the request; if the menu does not exist yet,
        // showRefreshAction defers it.
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the playlist in later, restores the saved scroll
     * position, then handles a pending auto-play once both playlist and service exist. A service
     * that is playing is left alone; it is switched only when stopped, or when paused on another
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio39296);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by saveListState into this activity's private preferences; 0
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int targetIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(targetIndex);
            }
        }

        boolean playingCurrentPlaylist;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!playingCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                // The request is consumed even when the service was busy and nothing started, so
                // it does not fire later.
                autoPlayTrack = -1;
            } else if (startPlayPending) {
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!playingCurrentPlaylist) {
                        playTrack(0);
                    }
                }
            } else {
                // Returning here leaves startPlayPending untouched, which matters only when no
                // play request is outstanding.
                return;
            }

            startPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String currentScreenName = getString(R.string.Audio39296_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39296");
    }

    /**
     * Marks the index as current even without a service so the list can show the selection.
     * Playback starts only when the adapter has an item at that index and a service reference
     * exists: the service receives this playlist and a play intent with the index through
     * startService, so playback continues after unbinding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updateControls refresh the title for the new
            // track.
            trackTitleView = null;
            // When the connection was lost, binding again lets onServiceConnected run
            // updateControls, so the method returns without doing it here.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /*
     * ServiceConnection for Music Service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // A paused service on this playlist resumes the blinking current-time display.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentList)) {
                    playlist = currentList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }

                // autoPlayTrack takes priority over startPlayPending, and both are cleared once a
                // track is requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the stale service reference is kept, and onStart rebinds
        // on the next start.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /*
     * ServiceConnection for Cache Service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39296_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Named preferences shared by every activity that uses this name; the list position instead
     * lives in getPreferences, private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then persists it with
     * commit, a synchronous write. A toast appears only for non-empty text; the options menu
     * passes null.
     */
    private void setRepeatMode(RepeatMode mode, String strNotify) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (strNotify != null && strNotify.length() > 0) {
            showToast(strNotify);
        }
    }

    /**
     * SHUFFLE reorders the local list, and the service's list is shuffled only when hasSameOrder
     * reports it does not already match ours, so the two stay in step. SEQUENTIAL only stores the
     * mode; no reorder call is made here.
     */
    private void setShuffleMode(ShuffleMode mode, String strNotify) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist list = audioService != null ? audioService.getPlaylist()
                : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!list.hasSameOrder(playlist)) {
                        list.shuffle();
                    }
                } else {
                    list.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (strNotify != null && strNotify.length() > 0) {
            showToast(strNotify);
        }
    }

    /**
     * The stored preference wins, with OFF as default; valueOf throws IllegalArgumentException for
     * a stored name not in the enum. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strMode = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(strMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rule as getRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strMode = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(strMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The first fully visible row is saved, 0 when none is (empty list or only partial rows),
     * together with the playlist's playback state and current index; commit writes synchronously
     * so the values exist before the activity may be killed.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The toolbar share button is forced to always show with its icon or removed, and the refresh
     * item is kept only for expandable lists. A spinner requested before the menu existed is
     * expanded now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, checking the radio entry that matches the stored modes; for
     * example ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = shuffleSubMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only when a playlist exists. Shuffle entries report handled as false, so
     * the base class sees them too. Refresh saves the scroll position before expanding, so
     * refreshList can restore it when the new list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                handled = true;

                String eventName = getAnalyticsEventName();
                String currentScreenName = getString(R.string.Audio39296_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39296");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            // Share text comes from the service's now-playing text plus the URI of a remote
            // current item; without a service track it is built from the playlist's current item;
            // a generic message covers an empty result.
            case R.id.share: {
                handled = true;
                String shareInstructions = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareInstructions = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareInstructions.length() > 0) {
                                shareInstructions += " ";
                            }
                            shareInstructions += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareInstructions = buildShareText(currentItem);
                }
                if (shareInstructions.length() == 0) {
                    shareInstructions = getString(R.string.listening_to,
                            ListNames.getName(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareInstructions);
                startActivity(intent);
                break;
            }
            default:
                break;
        }

        // Anything this switch does not claim is passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    // True when the service is playing this activity's playlist.
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the list position;
     * onContextItemSelected decodes both. The ringtone entry also needs telephony, since a
     * ringtone is useless without a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the playlist
     * position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        // An item id of -1 carries no position, so it goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;

        switch (item.getGroupId()) {
            // For groups 1 to 3 the write-settings check comes first; once allowed,
            // requestStorageAndSetSound handles the storage permission and the actual change.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareInstructions = buildShareText(audioItem);
                            if (shareInstructions.length() == 0) {
                                shareInstructions = getString(R.string.listening_to,
                                        ListNames.getName(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareInstructions);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The wait dialog's onPrepareDialog starts the lookup for the item stored here.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;
            // Download-then-play: a PendingIntent for the service's PLAY action, carrying the
            // position, playlist id, manager prefix, title and a nested PendingIntent that reloads
            // this playlist's file, is handed to the download so playback can start when it
            // completes.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent and the nested load intent
                        // from matching earlier ones, since PendingIntent matching ignores extras
                        // and would otherwise reuse an older intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String resolvedTitle = audioItem.title;

                        Intent mediaIntent = new Intent(
                                "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this,
                                AudioService.class);
                        mediaIntent.putExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                                position);
                        mediaIntent.putExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            mediaIntent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        mediaIntent.putExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39296_PlaylistManager.getActionPrefix());
                        if (resolvedTitle != null
                                && !resolvedTitle.isEmpty()) {
                            mediaIntent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE",
                                    resolvedTitle);
                        }

                        Intent playlistLoadIntent = Audio39296_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILENAME);
                        mediaIntent.putExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistLoadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent
                                .getService(this, requestCode, mediaIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getAnalyticsEventName();
                            String currentScreenName = getString(R.string.Audio39296_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39296");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with no playback afterwards; the same bound or intent fallback as
            // above.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen position.
            case 14: {
                playTrack(position);

                String eventName = getAnalyticsEventName();
                String currentScreenName = getString(R.string.Audio39296_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39296");
                break;
            }
            case 15: {
                playTrack(position);

                String eventName = getAnalyticsEventName();
                String currentScreenName = getString(R.string.Audio39296_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39296");
                break;
            }
            // Pause (16) and stop (17) act only when the chosen row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentList = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    boolean currentTrack = currentList
                            && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentList = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    boolean currentTrack = currentList
                            && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart from the beginning: the current track is seeked to 0 and its stored progress
            // reset; for other rows only the stored progress is reset, and only when the cache
            // service is bound. Rows are rebound when anything changed.
            case 18: {
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    boolean currentList = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    boolean currentTrack = currentList
                            && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService
                                    .setProgress2(playlist.getUri(position),
                                            0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .setProgress2(playlist.getUri(position),
                                            0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    // Points the service at the newly loaded playlist, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the right status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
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
     * Applies results from the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's list with the user's stored modes; a list that could not be loaded triggers
     * expansion from the resource arrays, and only an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or is on
                // this screen's old list, so it should follow the new one.
                boolean playlistUpdated = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap so the stored modes override whatever the loaded file
                // carries.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio39296_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is written back through the manager straight away.
                    savePlaylist();

                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Falls back to building the list from the resource arrays; the expansion saves it
                // afterwards because SAVE_AFTER_EXPANDING is set.
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistUpdated = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio39296_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Reached even if the manager returned no list, so the spinner never stays up
                // after an expansion result.
                hideRefreshAction();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus.
                String strStatus = intent
                        .getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do not let the receiver update the UI on behalf of an activity
            // that might not even be in the foreground!
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Preparing shows the pause button and resets progress; Stopped resets everything and
            // blanks the title unless it already shows the no-track text; Playing calls
            // updateControls to restart progress polling; Paused starts the blinking time. Rows
            // are rebound afterwards in every case.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String strNewState = intent
                        .getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                PlaybackState currentState = PlaybackState
                        .valueOf(strNewState);
                switch (currentState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // seekBar may have been dropped in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        setPlayingControls(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayingControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayingControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates are applied only while a seek bar is cached, so broadcasts
                // between onStop and the next updateControls change nothing.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message; a stopped service blanks any real title
                // so a finished track's name does not linger.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // The error text replaces the title so it is visible in the control bar.
                String errorMessage = intent
                        .getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the pending action, then needs WRITE_EXTERNAL_STORAGE: if already granted the sound
     * is set at once and the pending values cleared; otherwise the request goes out, after an
     * explanation dialog when the system asks for one, with the type as request code so
     * onRequestPermissionsResult knows what to finish.
     */
    private void requestStorageAndSetSound(final int type, final int position) {
        pendingRequestCode = type;
        pendingItemId = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the type stored at entry, so the
                                // request code matches a direct request.
                                ActivityCompat.requestPermissions(Audio39296.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog){
                        pendingRequestCode=-1;
                        pendingItemId=-1;
                    }
                });

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the menu group to RingtoneManager's sound type.
                case REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on which; dismissing the dialog with back or
     * outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes the pending sound change using the stored position only when the first result is a
     * grant; whatever the code, both pending values are cleared afterwards, including codes handed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * OK opens the system write-settings screen for this package; the stored type and position
     * stay set until onActivityResult, and decline or cancel clears them.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingRequestCode = type;
        pendingItemId = position;


        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(intent, REQUEST_TO_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(DialogInterface dialog){
                pendingRequestCode=-1;
                pendingItemId=-1;
            }
        });
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the result is
     * true; from 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Called with lookup results, possibly off the UI thread, so the dialog work is posted to the
     * handler. The task and pending item are cleared first so a later save does not restart a
     * finished lookup.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);
                    // Without stream info only the item's title is shown. With it, a non-empty
                    // song title is appended after a blank line, for title "A" and song "B" giving
                    // "A", an empty line and "B", and the stream block lists status, current and
                    // unique listeners, peak, maximum and bitrate.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // On Android the line.separator property is a newline.
                        String crLf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crLf + crLf
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + crLf
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + crLf
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + crLf
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + crLf
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The event label records whether the URI differs from lastBadHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; with lastBadHtml null every non-null URI
     * counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHtml = html != null && !html.equals(lastBadHtml);
        return isNewHtml;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Both close paths clear showingTrackInfo so a later save does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_WAIT:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running lookup and discards the dialog;
                        // if no task is running the dialog closes normally.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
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
     * Runs on every showDialog. For track info it fills the views, hiding each empty section
     * together with its heading and divider line; for the wait dialog it starts the lookup that
     * matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null
                                    && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText
                                        .setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        // The artist, album and year sections follow one rule: null or empty hides
                        // heading, line and text, otherwise the text is set and all three shown.
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView
                                .findViewById(R.id.description_heading);
                        line = trackInfoView
                                .findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved offset is applied in a posted runnable because
                                // scrolling before layout has no effect; it is restored only when
                                // a description section is shown.
                                final ScrollView scrollview = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0,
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml, which shows
            // empty stream info at once; assets are read through a file descriptor; other items
            // use FileInfoTask with the URI. The pending item stays set while a task runs so it is
            // saved if the activity is recreated.
            case DIALOG_WAIT:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            final StreamInfoListener listener = new StreamInfoListener(
                                    this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // no site found for url
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final FileInfoListener listener = new FileInfoListener(
                                this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // A non-empty playlist folder prefixes the asset path, for folder
                                // "audio" and URI "a.mp3" giving "audio/a.mp3"; a null or empty
                                // folder leaves the URI as is.
                                String prefix = playlist != null ? playlist.folder : null;
                                String filePath = uri;
                                if (prefix != null && !"".equals(prefix)) {
                                    filePath = prefix + "/" + uri;
                                }
                                AssetFileDescriptor fileDesc = getAssets()
                                        .openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{fileDesc});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(
                                            this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new MissingItemRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
        }
    }

    /**
     * On return from the write-settings screen the setting is re-read instead of relying on
     * resultCode; if now allowed and a change is pending, the storage step follows, otherwise the
     * pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_TO_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Requires mounted external storage, a valid position and a non-live item, and for ringtones a
     * phone radio; then SetRingtoneService receives the item, the playlist folder and the sound
     * type, and reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist
                        .getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            // Cell phone features not available
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for anything except the three RingtoneManager types; setAsSound is called only with
     * those.
     */
    private String getSoundTypeName(int type) {
        String strType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                strType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return strType;
    }

    /**
     * An untitled item contributes its URI. Otherwise the title gets a parenthesised list of the
     * non-empty artist, album and year, for artist "A", no album and year "Y" giving "T (A, Y)",
     * plus the URI after a space for remote items. The result is wrapped in the listening_to
     * string.
     */
    private String buildShareText(AudioItem item) {
        String shareInstructions = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareInstructions = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                shareInstructions = title;
                if (item.isRemote()) {
                    if (shareInstructions.length() > 0) {
                        shareInstructions += " ";
                    }
                    shareInstructions += item.uri;
                }
            }
        }
        shareInstructions = getString(R.string.listening_to, shareInstructions);
        return shareInstructions;
    }

    /**
     * Play hands this playlist to the service and resumes its current index, 0 when there is no
     * playlist, so pressing play switches the service to this screen's list. Previous and next go
     * to the service only while it plays this list; otherwise they move the local current index
     * and rebind rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        final Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        playIntent
                                .putExtra(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex()
                                                : 0);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE",
                                0);
                        startService(playIntent);
                        String eventName = getAnalyticsEventName();
                        String currentScreenName = getString(R.string.Audio39296_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39296");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    boolean currentList = isPlayingCurrentPlaylist();
                    if (currentList) {
                        Intent prevIntent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous(); // moves current to previous
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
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
                    currentList = isPlayingCurrentPlaylist();
                    if (currentList) {
                        Intent nextIntent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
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
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no menu item, so a later menu build does not
     * show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With the service on this playlist, the seek bar is enabled and set from duration and
     * position, -1 showing "0:00", the title refreshed when needed, a user-drag listener installed
     * and polling started while playing. Otherwise every control is reset to the no-track state
     * and rows are rebound.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingCurrentList = audioService != null
                    && isPlayingCurrentPlaylist();
            if (isPlayingCurrentList) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed when the cached view was dropped, nothing was shown
                    // yet, or it still shows the no-track text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling loop in progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Drags seek only if the service is still on this playlist; the time
                            // label follows the thumb either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                setPlayingControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position every 1000 ms and reschedules itself only while the service
     * plays; a stopped service or a seek bar dropped in onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int index = audioService.getPosition();
                    if (index != -1) {
                        seekBar.setProgress(index);
                        String formattedTime = TimeFormatter.format(index);
                        setCurrentTime(formattedTime);
                    } else {
                        seekBar.setProgress(index);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an expansion
     * from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.action.LOAD",
                null, this, Audio39296_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist must be handed to the manager through
     * the static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.action.SAVE",
                null, this, Audio39296_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio39296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayingControls(boolean playing) {
        // Controls show the playing state only when the service plays this screen's playlist.
        playing = playing && isPlayingCurrentPlaylist();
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
     * Active shuffle keeps the current drawable and gets the primary tint; sequential, like any
     * other value, resets the drawable and uses the secondary tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off uses the plain repeat icon with the secondary tint; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS keeps the plain icon, both with the primary tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single Toast is reused with new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this /* context */, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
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

    /**
     * statusText is stored even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; blinkVisible changes
     * only while the view is cached. Started when the service pauses this playlist and ended by
     * stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The timer is stopped only once the time view has been cached, and the view is then forced
     * visible so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
