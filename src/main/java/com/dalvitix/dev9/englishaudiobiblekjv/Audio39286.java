/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and forwards play, pause, stop, seek and skip requests to the bound
 * AudioService as intents. onStart binds the player service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service-dependent code must cope with
 * audioService being null. Expandable playlists are loaded, expanded and saved by
 * Audio39286_PlaylistManager, which reports back through PlaylistManagerReceiver and hands results
 * over through its static current-playlist slot. Context menu actions can set a track as ringtone,
 * notification or alarm sound after storage and system-settings permission checks, or fetch track
 * details into a dialog through background tasks.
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
import android.graphics.Color;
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

import com.dalvitix.dev9.englishaudiobiblekjv.AudioService.PlaybackState;
import com.dalvitix.dev9.englishaudiobiblekjv.CacheItem.CacheState;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.AdvanceReason;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistBuilder;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.RepeatMode;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio39286 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean autoStart = true;

    /**
     * Static, so every instance of this activity shares it; isHelperEnabled asks it whether the
     * helper is enabled for this activity under the "none" key.
     */
    private static ActivityHelper optionsHelper = new ActivityHelper();

	// context menu groups, also used as permission request codes for the first three
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_SOUND_GROUP = 2;
	private static final int ALARM_SOUND_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	/**
	 * Groups 11 to 19 are not added by onCreateItemContextMenu, but onContextItemSelected still
	 * dispatches them; for every group the menu item id carries the track position.
	 */
	private static final int PLAY_AUDIO_GROUP = 11;
	private static final int DOWNLOAD_AUDIO_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int STREAM_AUDIO_GROUP = 14;
	private static final int LOAD_AUDIO_GROUP = 15;
	private static final int PAUSE_AUDIO_GROUP = 16;
	private static final int STOP_AUDIO_GROUP = 17;
	private static final int RESET_AUDIO_GROUP = 18;
	private static final int DELETE_AUDIO_GROUP = 19;

	/**
	 * Ids for the legacy showDialog and onCreateDialog mechanism. TrackInfoMetadataListener calls
	 * removeDialog(3) and showDialog(2) with literal values, so these two constants must keep
	 * their values.
	 */
	private static final int TEXT_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen opened by c and matched in
	 * onActivityResult. It differs from the group codes 1 to 3 that serve as permission request
	 * codes, so the two result paths cannot be confused.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected final boolean isHelperEnabled() {
        return optionsHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39286_activity_title);
	}

    /**
     * Inflates the UI for this activity (typically from an XML layout)
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

	// Member variables
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshing runs before the options menu exists; onCreateOptionsMenu then
	 * starts the refresh indicator once refreshItem is known. It is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * True for expandable playlists. onCreateOptionsMenu keeps the refresh item only when this is
	 * set. It is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info text dialog should be showing. It is saved in the instance state
	 * and cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioService audioService;
	private MetadataLoader pendingRequest;
	private SeekBar seekBar;
	/**
	 * Passed to ListNames.getName to build fallback share text when no track text is available.
	 */
	int selectedIndex = -1;
	/**
	 * pendingAction and pendingTrack remember the context menu group and track position while a
	 * permission request or the write-settings screen is in progress. A value of -1 means nothing
	 * is pending, and each exit from that flow resets both.
	 */
	private int pendingAction = -1;
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * showToast reuses this one Toast, so a new message replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * The bar and text colors keep these defaults until applyColors replaces them from the toolbar
	 * theme or from the color passed in.
	 */
	private int barColor;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when onServiceConnected
	 * arrives. onStart checks both so no second bind is issued while one is pending, and onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * blinkHelper flips this on each tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity, so it posts to the main thread; the track info callbacks use it
	 * to remove and show dialogs there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. Whichever of
	 * updatePlaylistView and onServiceConnected first sees both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Checked after autoPlayTrack; when true, track 0 is started once both the playlist and the
	 * service exist, and the flag is then cleared.
	 */
	private boolean playOnLoad;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title is refreshed from the service or blanked on
	 * stop.
	 */
	private String statusText;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Returns the lower-cased "Audio" followed by "_event", which gives "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Tints the control bar. Color.WHITE means no explicit color: primaryColor then comes from the
	 * toolbar theme if one resolves, and otherwise keeps its previous value. Play, pause, prev,
	 * next, the title and both time labels use primaryColor. The shuffle and repeat indicators use
	 * secondaryColor, which the toolbar theme derives from primaryColor when the theme is
	 * available.
	 */
	private void applyColors(int color) {
		if (color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor falls back to primaryColor when the toolbar theme attribute resolves to
		// resource id 0.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView imageView;
		TextView textView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A white bar color counts as no override, so barColor and the controls background stay
	 * unchanged. The primary color always goes through the one-argument overload, which does its
	 * own white handling.
	 */
	@Override
	protected final void applyColors(int bar, int primary) {
		if (bar != Color.WHITE) {
			barColor = bar;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(barColor);
			}
		}
		applyColors(primary);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio39286_activity_title);

		// get instances from the layout file
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With setInflatedId(View.NO_ID) the inflated controls root keeps whatever id its own
		// layout gives it instead of taking over the stub's id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The null checks make the lookups lazy; updatePlayPauseButtons repeats them if the
		// buttons were not found here.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// savedShowingTrackInfo also becomes true when a track info fetch was in flight
		// (trackInfoItem restored). In either case a reload after recreation passes max age 0
		// instead of one day.
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			trackInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			// The restored title is shown at once; updatePlaybackUi replaces it with the no-track
			// text if no service is bound or another playlist is playing.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent launchIntent = getIntent();
		// Skipped on recreation, so the launch extra starts a track at most once per launch and
		// not again after a configuration change.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		playOnLoad = false;
		// While the playlist manager is already loading or expanding, no new request is issued.
		// The activity waits for the manager's broadcast and only restores the refresh indicator.
		if (!Audio39286_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39286_track_types, R.array.Audio39286_track_files);
			if (playlistExpandable) {
				// expandable playlist
				needRefresh = true;
				// Max age in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which is one day.
				// When track info was showing or being fetched, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !savedShowingTrackInfo ? (long)(24 * 60 * 60 * 1000) : 0L));
			} else {
				// built-in playlist
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// A non-expandable playlist is built synchronously from the array resources and
				// shown at once, with shuffle and repeat modes read from preferences.
				builder.path = "Audio39286/playlist_341749_214224_39286";
				builder = builder.addTracks(this, R.array.Audio39286_track_files, R.array.Audio39286_track_titles, R.array.Audio39286_track_descriptions, R.array.Audio39286_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		} else {
			// After recreation playlistExpandable and needRefresh were already restored from the
			// bundle, so they are only recomputed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39286_track_types, R.array.Audio39286_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio39286_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
		// Passing white makes applyColors look up the toolbar theme, so the controls take the
		// theme colors on every create.
		applyColors(Color.WHITE);
	}

	/**
	 * The player service is bound with an explicit START intent, and BIND_AUTO_CREATE creates the
	 * service if needed. Each receiver is registered only when its field is null, and onStop nulls
	 * it after unregistering, so each start and stop cycle registers one of each.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Receives state, position, now-playing text, track change and error broadcasts from the
		// player. Its onReceive drops them unless this activity's playlist is the one the service
		// plays.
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
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Refreshes the controls at once; until onServiceConnected fires, audioService may be null
		// and the bar shows the idle state.
		updatePlaybackUi();
	}

	/**
	 * When the screen comes back from the background, an EXPANDED manager status starts a new
	 * expansion and SAVED loads the file with a one-day max age. Other statuses, or a
	 * non-expandable playlist, leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio39286_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist((long)(24 * 60 * 60 * 1000));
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
	 * The scroll position and playback state are saved on every pause; updatePlaylistView reads
	 * listIndex back to restore the scroll.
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * A playlist save is skipped while the manager is still saving or expanding. Unbinding here
	 * pairs with the bind in onStart. Clearing trackTitleView makes the next updatePlaybackUi take
	 * the title from the service again, and seekBar is looked up anew there.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio39286_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// This also clears progressPending, so a later onCreateOptionsMenu does not restart the
		// indicator unless startRefreshing runs again.
		stopRefreshing();
	}

	/**
	 * Cancelling the track info task and stopping the blink timer end the background and timed
	 * work tied to this instance before the superclass tears it down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. The info dialog's scroll offset is
	 * stored only while the dialog is showing; otherwise no TrackInfoScrollY is written and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", trackInfoHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	// local methods

	private void expandPlaylist() {
		// Starts the manager's EXPAND action with the resource ids of the track arrays and the
		// playlist file name, and asks it to save after expanding. The base playlist set here
		// carries only path, modes and owner class, with no addTracks call. The refresh indicator
		// runs until PLAYLIST_EXPANDED or an expansion error arrives in PlaylistManagerReceiver.
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39286_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = "Audio39286/playlist_341749_214224_39286";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The base playlist goes into the manager's static slot before the service is started, so
		// it is already in place when the EXPAND intent is handled.
		Audio39286_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39286_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39286_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39286_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39286_track_types);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39286_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

    /**
     * Creates the adapter on the first call and swaps the playlist on later ones, then scrolls to
     * the listIndex saved by saveListState (0 if none). When both a playlist and a service exist,
     * a pending autoPlayTrack or playOnLoad starts playback only if the service is stopped, or
     * paused on a different playlist. If the service is playing anything, nothing starts.
     */
    private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39286));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences savePrefs = getPreferences(Context.MODE_PRIVATE);
		if (savePrefs != null) {
			int listIndex = savePrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean isPlayingPlaylist;
			Playlist currentPlaylist;
			if (autoPlayTrack >= 0) {
				currentPlaylist = audioService.getPlaylist();
				isPlayingPlaylist = playlist.isSamePlaylist(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when nothing was started, so onServiceConnected
				// will not act on it later.
				autoPlayTrack = -1;
			} else if (playOnLoad) {
				currentPlaylist = audioService.getPlaylist();
				isPlayingPlaylist = playlist.isSamePlaylist(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playOnLoad = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getString(R.string.Audio39286_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39286");
	}

	/**
	 * Moves the playlist cursor first. Then, if the adapter has an item at that position and a
	 * service reference exists, it makes the service own this playlist, resets retries and
	 * auto-resume, and starts the play action with the index. When not bound, the same intent is
	 * also used to bind; otherwise the controls refresh at once.
	 */
	private void playTrack(int position) {
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = adapter != null ? (AudioItem)adapter.getItem(position) : (AudioItem)null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Clearing trackTitleView forces updatePlaybackUi to take the new now-playing text
				// from the service.
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the activity's
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores its name under
	 * REPEAT_MODE. commit writes synchronously, so the next getRepeatMode reads the new value. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service's playlist is reshuffled only
	 * when there is no local playlist or the two orders differ, so when both references are the
	 * same object only one shuffle happens. Switching to SEQUENTIAL only sets the mode and does
	 * not reorder anything here.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist ap = audioService != null ? audioService.getPlaylist() : null;
		if (ap != null) {
			ap.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !ap.hasSameOrder(playlist)) {
					ap.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored value wins. Because the default is OFF, any non-null preferences file yields a
	 * mode, so the playlist and service fallbacks are reached only when getPrefs returns null.
	 * RepeatMode.valueOf throws IllegalArgumentException for a string that is not a constant name.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedData = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(storedData);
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
	 * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedData = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(storedData);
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
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), in the
     * activity's private preferences. The playback state name and current index are added only
     * when a playlist exists.
     */
    private void saveListState() {
        // Saves the current position of the list view and the player state:
        if (layoutManager != null) {
            int newPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newPosition == RecyclerView.NO_POSITION) {
                newPosition = 0;
            }
            SharedPreferences savePrefs = getPreferences(Context.MODE_PRIVATE);
            if (savePrefs != null) {
                SharedPreferences.Editor editor = savePrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**
	 * The share item is pinned to the action bar when sharing is enabled and removed otherwise.
	 * The refresh item exists only for expandable playlists. If a refresh was requested before the
	 * menu existed (progressPending), the indicator starts now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries that match the stored modes.
	 * Any shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat mode
	 * checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem;
				ShuffleMode mode = getShuffleMode();
				if (mode != ShuffleMode.SEQUENTIAL) {
					modeItem = subMenu.findItem(R.id.shuffle_mode_on);
				} else {
					modeItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem;
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						modeItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					case ONE_TRACK:
						modeItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case OFF:
					default:
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// This entry only shows the no-current-track message.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Share text prefers the service's now-playing text, skipping the no-track
			// placeholder, and appends the URI of a remote current item. Without a service track
			// it describes the local playlist's current item, and failing both it names the list
			// at selectedIndex. Example: title T with remote URI u gives listening_to(T) + " " +
			// u.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// handled stays false for the shuffle cases, so the superclass also receives them. The
			// repeat cases set it only when a playlist exists.
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// Saves the scroll position before the expansion replaces the playlist, so
			// updatePlaylistView can restore it when PLAYLIST_EXPANDED arrives.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventKey();
				getString(R.string.Audio39286_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39286");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * True only when a service is present and its playlist is the same as the one shown; the
	 * receivers and control updates use it to ignore playback of other playlists.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// context menu methods

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the track position and its group id picks the action in
		// onContextItemSelected. Track info is offered only when the item exists, and the ringtone
		// entry also needs telephony hardware. With the field defaults, share is the only entry
		// added next to track info.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * An item id of -1 carries no track position and goes to the superclass, as do unknown groups.
	 * Every handled group returns true, even when its checks fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case SHARE_GROUP: {
				if (!shareEnabled) {
					break;
				}
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						String shareText = getNowPlayingText(ai);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) startActivity(shareIntent);
				break;
			}
			// Without write-settings access, c first asks the user to grant it, and
			// onActivityResult later continues through b. Notification and alarm below follow the
			// same path.
			case RINGTONE_GROUP: {
				if (!ringtoneEnabled) {
					break;
				}
				if (canWriteSettings()) {
					b(RINGTONE_GROUP, itemId);
				} else {
					c(RINGTONE_GROUP, itemId);
				}
				break;
			}
			case NOTIFICATION_SOUND_GROUP: {
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					b(NOTIFICATION_SOUND_GROUP, itemId);
				} else {
					c(NOTIFICATION_SOUND_GROUP, itemId);
				}
				break;
			}
			case ALARM_SOUND_GROUP: {
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					b(ALARM_SOUND_GROUP, itemId);
				} else {
					c(ALARM_SOUND_GROUP, itemId);
				}
				break;
			}
			// Plays a downloadable, non-live track through the cache. The play intent, wrapped in
			// a PendingIntent, is handed to the cache service as the autoplay intent. It also
			// carries a second PendingIntent that starts a load of the playlist file.
			case PLAY_AUDIO_GROUP: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						// Fresh request codes from IdGenerator matter because with flags 0 an
						// existing PendingIntent with the same code and an equal intent is
						// returned with its old extras; distinct codes make the current extras
						// take effect.
						int requestCode = IdGenerator.next();
						Playlist ap = playlist;
						String title = ai.title;
						Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
						if (ap != null) {
							playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", ap.id);
						}
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39286_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
						}
						Intent loadIntent = Audio39286_PlaylistManager.createLoadIntent(this, "Audio39286_playlist.json");
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pe = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pe != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with autoplay set.
							if (cacheService != null) {
								cacheService.startDownload(ai.uri, false, true, pe);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
								cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pe);
								startService(cacheIntent);
							}
							getEventKey();
							getString(R.string.Audio39286_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39286");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case DOWNLOAD_AUDIO_GROUP: {
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(ai.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
							cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_GROUP: {
				if (playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			}
			case STREAM_AUDIO_GROUP: {
				playTrack(itemId);
				getEventKey();
				getString(R.string.Audio39286_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39286");
				break;
			}
			case LOAD_AUDIO_GROUP: {
				playTrack(itemId);
				getEventKey();
				getString(R.string.Audio39286_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39286");
				break;
			}
			case PAUSE_AUDIO_GROUP: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case STOP_AUDIO_GROUP: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// For the track the service is playing from this playlist, playback seeks to 0. In
			// either case a bound cache's saved progress for the URI is set to 0, and the list is
			// redrawn only if something was reset.
			case RESET_AUDIO_GROUP: {
				if (audioService != null && playlist != null) {
					boolean updateView = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						updateView = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						updateView = true;
					}
					if (updateView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case DELETE_AUDIO_GROUP: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(ai.uri);
						} else {
							Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ai.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
			// task that matches the item's type.
			case TRACK_INFO_GROUP: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						ai.type.isLiveStream();
						trackInfoItem = ai;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Second step for ringtone, notification or alarm. It remembers the request; if
	 * WRITE_EXTERNAL_STORAGE is missing, it asks for it, after a rationale dialog when the system
	 * suggests one, using the group as request code so onRequestPermissionsResult can finish
	 * through d. With the permission already held, it calls d at once with the matching
	 * RingtoneManager type and clears the pending pair.
	 */
	private void b(int action, int position) {
		pendingAction = action;
		pendingTrack = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio39286.this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},pendingAction);
								break;
							// Any answer other than the positive button, including the negative
							// one, drops the pending request.
							default:
								pendingAction = -1;
								pendingTrack = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingAction = -1;
								pendingTrack = -1;
								break;
						}
					}
				},new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
			}
			return;
		}
		switch (action) {
			case RINGTONE_GROUP: {
				d(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_SOUND_GROUP: {
				d(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_SOUND_GROUP: {
				d(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingAction = -1;
		pendingTrack = -1;
	}
	/**
	 * One listener serves both OK and Cancel, and callers tell them apart by the which argument.
	 * Back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the group constants passed by b. An empty grantResults array, as
	 * for an interrupted request, counts as denied. The pending pair is reset after every result,
	 * including results forwarded to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					d(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					d(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					d(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingAction = -1;
		pendingTrack = -1;
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS, which
	 * re-enters b if access was granted.
	 */
	private void c(int group, int position) {
		pendingAction = group;
		pendingTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingAction = -1;
						pendingTrack = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingAction = -1;
						pendingTrack = -1;
						break;
				}
			}
		},new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingAction = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that no runtime check is made and true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23){
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Text for the info dialog. It is filled by showTrackInfo or TrackInfoMetadataListener, saved
	 * across recreation and rendered in onPrepareDialog, where a null or empty field hides its
	 * heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog for TEXT_DIALOG; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset applied after the description is set. It is reset to 0 for each new result
	 * and restored from the bundle after recreation.
	 */
	int trackInfoScrollY;

	/**
	 * Result path for live streams and for stream URIs that are skipped. The dialog work is posted
	 * to handler, so it runs on the main thread whatever thread delivers the result. Non-empty
	 * stream info puts the song title under the item title after a blank line and adds a block
	 * with status, listener counts and bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					// The != compares references, not contents.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newline =  System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int status = info.status;
						// A status of 0 selects the offline text and any other value the online
						// text.
						trackInfoShoutcast = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TEXT_DIALOG);
					// The analytics label depends only on whether the item URI differs from
					// trackInfoHtml.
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
	 * True for a non-null string that differs from trackInfoHtml. onPrepareDialog uses it to skip
	 * fetching a stream whose URI equals that stored value and shows empty info instead.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(trackInfoHtml);
	}

	/**
	 * Static nested class that holds the activity explicitly. It forwards stream info to
	 * showTrackInfo, and on error code -3 or -1 stores the message in trackInfoHtml, which
	 * isNewHtml then compares item URIs against.
	 */
	static final class TrackInfoDownloadListener implements TrackInfoTask.Listener {
		final Audio39286 activity;
		final AudioItem item;

		TrackInfoDownloadListener(Audio39286 outer, final AudioItem item) {
			activity = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(ShoutcastInfo result) {
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String msg, int errorCode) {
			if (errorCode == -3 || errorCode == -1)
				activity.trackInfoHtml = msg;
		}
	}

	/**
	 * Result path for asset and file tracks. It removes the progress dialog (3 equals
	 * PROGRESS_DIALOG), copies artist, album and year from the metadata or blanks them when
	 * metadata is null, clears the pending item and shows the text dialog (2 equals TEXT_DIALOG).
	 */
	static final class TrackInfoMetadataListener implements MetadataListener {
		final Audio39286 activity;
		final AudioItem item;

		TrackInfoMetadataListener(Audio39286 outer, final AudioItem item) {
			activity = outer;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			Audio39286 o = activity;
			o.removeDialog(3);
			o.trackInfoTask = null;
			o.trackInfoTitle = item.title;
			if (metadata != null) {
				o.trackInfoArtist = metadata.artist;
				o.trackInfoAlbum = metadata.album;
				o.trackInfoYear = metadata.year;
			}
			else {
				o.trackInfoArtist = "";
				o.trackInfoAlbum = "";
				o.trackInfoYear = "";
			}
			o.trackInfoShoutcast = "";
			o.trackInfoDescription = item.description;
			o.trackInfoScrollY = 0;
			o.showingTrackInfo = true;
			o.trackInfoItem = null;
			o.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Each id is created once until removeDialog. The progress dialog is removed after every
	 * fetch, so each request gets a new one, and cancelling it cancels a running task and clears
	 * the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			}
			case TEXT_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so onPrepareDialog,
				// onSaveInstanceState and the reload age in onCreate treat the info as closed.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * volatile, so a write made by TrackInfoDownloadListener on another thread is seen by
	 * isNewHtml on the main thread.
	 */
	volatile String trackInfoHtml;
	/**
	 * Item whose info is being fetched; it is non-null while a fetch is pending. It is saved as a
	 * Parcelable, so onCreate can tell that a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Runs before every showing. For TEXT_DIALOG it fills the view from the trackInfo fields. For
	 * PROGRESS_DIALOG it starts the fetch for trackInfoItem, so showing the progress dialog is
	 * what starts a request.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TEXT_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView headingText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (headingText != null) {
						headingText.setText(trackInfoArtist);
						headingText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (headingText != null) headingText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				headingText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (headingText != null) {
						headingText.setText(trackInfoAlbum);
						headingText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (headingText != null) headingText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				headingText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (headingText != null) {
						headingText.setText(trackInfoYear);
						headingText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (headingText != null) headingText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				headingText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (headingText != null) {
						headingText.setText(trackInfoShoutcast);
						headingText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (headingText != null) headingText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				headingText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (headingText != null) {
						headingText.setText(trackInfoDescription);
						headingText.setVisibility(View.VISIBLE);
						// scrollTo is posted so it runs after layout, when the height of the new
						// description is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (headingText != null) headingText.setVisibility(View.GONE);
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// Live streams are fetched by StreamInfoTask unless their URI equals trackInfoHtml, in
			// which case empty info is shown at once. Assets are opened from the playlist folder
			// in the APK assets, and other items are read by FileInfoTask from their URI.
			final AudioItem ae = trackInfoItem;
			if (ae != null)
			{
				if (ae.type.isLiveStream()) {
					if (isNewHtml(ae.uri)) {
						trackInfoItem = ae;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								Audio39286.this.showTrackInfo(ae, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadListener(this, ae));
						trackInfoTask = task;
						task.execute(ae.uri);
					} else {
						showTrackInfo(ae, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = ae;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(ShoutcastInfo info) {
							Audio39286.this.showTrackInfo(ae, ShoutcastInfo.empty());
						}
					};
					if (ae.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(new TrackInfoMetadataListener(this, ae));
						trackInfoTask = task;
						try {
							String filename = ae.uri;
							String path = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder uses the uri alone.
							if (!(path == null || "".equals(path))) {
								filename = path + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(PROGRESS_DIALOG);
										showToast(getString(R.string.unable_to_get_track_info_io_exception, ae.title));
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(new TrackInfoMetadataListener(this, ae));
						trackInfoTask = task;
						task.execute(ae.uri);
					}
				}
			} else {
				// Without an item no task starts; the dialog is removed through handler and an
				// error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(PROGRESS_DIALOG);
							Toast.makeText(Audio39286.this, R.string.unable_to_get_track_info_no_selection, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Running fetch task, or null. The progress dialog's cancel listener and onDestroy cancel it,
	 * and the result paths null it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when the track arrays describe a playlist the manager must expand. It chooses between
	 * the load and expand path and the built-in one, and it is saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Return from the write-settings screen. If access is now granted and a request is pending, b
	 * continues with the storage permission check; otherwise the pending request is dropped. Every
	 * request code also reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingTrack != -1) {
					b(pendingAction, pendingTrack);
				}
			} else {
				pendingAction = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Final step for ringtone, notification or alarm. It checks for mounted external storage, a
	 * valid index, a track that is not a live stream and, for a ringtone, telephony. It then
	 * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 * Each failed check shows a toast, most of them naming the requested type.
	 */
	private void d(int position, int type)
	{
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem ai = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				ai = playlist.getItem(position);
			}
			if (ai != null) {
				if (ai.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", ai);
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other type throws
	 * IllegalArgumentException, and d calls this on its failure paths, so d must only receive
	 * these three types.
	 */
	private String getTypeName(int type){
		switch (type){
			default:{
				throw new IllegalArgumentException("Invalid type: "+type);
			}
			case RingtoneManager.TYPE_RINGTONE:{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:{
				return getString(R.string.alarm_sound);
			}
		}
	}

	/**
	 * Without a title the URI is used as it is. With a title, the non-empty artist, album and year
	 * follow in parentheses, joined by commas, and a remote item's URI is appended after a space.
	 * Example: title T, artist A, year 1611 and remote uri u give listening_to("T (A, 1611) u"). A
	 * null item formats an empty string.
	 */
	private String getNowPlayingText(AudioItem ai) {
		String text = "";
		if (ai != null) {
			text = ai.title;
			if (text == null || text.length() == 0) {
				text = ai.uri;
				if (text == null || text.length() == 0) {
					text = "";
				} else {
					text = ai.uri;
				}
			} else {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear) {
					text += " (";
					if (showArtist) {
						text += artist;
						if (showAlbum) {
							text += ", " + album;
						}
						if (showYear) {
							text += ", " + year;
						}
					} else if (showAlbum) {
						text += album;
						if (showYear) {
							text += ", " + year;
						}
					} else if (showYear) {
						text += year;
					}
					text += ")";
				}
				if (ai.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += ai.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play restarts the service on this playlist at its current index, or at 0 without a
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventKey();
				getString(R.string.Audio39286_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39286");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode, not the playlist's own field.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles from off to one track, then to all tracks, then back to off, with a
			// toast for each step.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. When the menu is not built
	 * yet, it only sets progressPending so onCreateOptionsMenu can start the indicator later.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the refresh action view if the menu item exists and always clears progressPending.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	// Hands the given playlist to the player service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				// If the service's playlist matches the shown one, nothing is remapped. A
				// different playlist altogether leaves the service untouched. For the same
				// playlist, the current track is kept by index if that slot still holds the item
				// the service plays; otherwise it is looked up in the new list by item, then by
				// URI.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = current.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(current.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							currentTrack = newPlaylist.indexOf(ai);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(ai.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist takes over the service's playback state before it replaces the
				// old one in the service.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, in which case the new one is simply
			// installed.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * True only if the cache service is bound, the name is non-empty and the file at the cache
	 * path exists; File.exists touches the disk, and CacheSyncTask calls this from doInBackground.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	// service connection
	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connect it refreshes the controls and starts blinking if this playlist is paused. It
		// then adopts the service's playlist when it is the same one, keeping its current track
		// and state, or gives a service with an empty or missing playlist this activity's
		// playlist. A pending autoPlayTrack or playOnLoad then starts playback, and the mode icons
		// are redrawn.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist ap = audioService.getPlaylist();
				if (ap != null && ap.size() != 0) {
					if (playlist.isSamePlaylist(ap)) {
						// Adopting the service's object means later changes through either
						// reference affect the same playlist.
						playlist = ap;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(ap);
						}
					}
				} else {
					// new player service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// Unlike updatePlaylistView, this starts autoPlayTrack without checking whether
				// the service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				} else if (playOnLoad) {
					playTrack(0);
					playOnLoad = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		// Only serviceBound is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache is switched with changeFile to the shared audio_cache.dat and then
	 * given this activity's Audio39286_cache.dat through mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.changeFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio39286_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRequest = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. It is started while
	 * paused and ended by stopBlinking, which leaves the label visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Reschedules itself on the seek bar every 1000 ms only while the service is playing, so it
	 * stops by itself after a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;

			if (audioService == null) return;
			if (seekBar == null) return;
			position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored while another playlist plays. STATE_CHANGED updates the buttons,
		 * blinking, seek bar and title for the new state and then redraws the list. The state name
		 * must be a PlaybackState constant, since valueOf throws otherwise.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter;
				String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new now-playing text and resets the bar and time to zero.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				case Playing: {
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				}
				// On stop the title is blanked unless it already shows the no-track text, which
				// stays.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track label. While stopped, new text is blanked unless
				// the title currently shows the no-track label.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
			if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Adopts the playlist the manager loaded, applies the stored modes, syncs it into the
			// service, shows it and saves it again. The controls are refreshed, and blinking
			// starts if this playlist is paused.
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingPlaylist;
				Playlist ap;
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;
				// Taken before playlist is replaced: true when a service is present and it has no
				// playlist or plays the same playlist as the old one.
				isPlayingPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				ap = Audio39286_PlaylistManager.getCurrentPlaylist();
				if (ap != null) {
					playlist = ap;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading yields no playlist, an expansion from the resource arrays starts
				// instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist;
				Playlist ap;
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;
				isPlayingPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				ap = Audio39286_PlaylistManager.getCurrentPlaylist();
				if (ap != null) {
					playlist = ap;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshing();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs handling here, and it stops the refresh indicator;
				// load and save errors are ignored. PlaylistStatus.valueOf throws for an unknown
				// name.
				String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus currentStatus = PlaylistStatus.valueOf(statusName);
					switch (currentStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshing();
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

	/**
	 * Asks the manager to read Audio39286_playlist.json, passing staleTime as the maximum age in
	 * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long staleTime) {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.action.LOAD", null, this, Audio39286_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39286_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
		startService(intent);
	}

	/**
	 * The current playlist goes into the manager's static slot before SAVE starts, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.PlaylistManager.action.SAVE", null, this, Audio39286_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39286_playlist.json");
		Audio39286_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Reconciles cache records with the playlist in the background; activity must be assigned
	 * before execute, since doInBackground dereferences it. Cached flags are cleared unless
	 * autoUnpin is on and the file exists. DOWNLOADED entries become flagged or reset to NONE, and
	 * queued items download when auto-download is on. PLAYING or STREAMING marks move to STOPPED
	 * except on the current item of the playing playlist. onPostExecute redraws the list if
	 * anything changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio39286 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean shouldNotify = (Boolean)result;
			if (!isCancelled()) {
				if (shouldNotify && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			AudioCacheService cache;
			Playlist playlist;
			AudioService service;
			boolean notify = false;
			playlist = activity.playlist;
			cache = activity.cacheService;
			if (playlist != null && cache != null) {
				boolean autoUnpin = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;
				service = activity.audioService;
				if (service != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
					currentItem = isPlayingPlaylist ? service.getCurrentItem() : (AudioItem)AudioItem.empty();
					int size = activity.playlist.size();
					notify = false;
					// isCancelled is checked on every iteration, so the cancel(true) in onStop
					// ends the loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean isCurrent = ai.isSameAs(currentItem);
							if (cache.isTracked(uri)) {
								CacheItem item = cache.getCacheItem(uri);
								if (item.cached) {
									if (!(autoUnpin && activity.isCachedFileAvailable(item.fileName))) {
										cache.setFlag(uri, false);
										notify = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									if (autoUnpin && activity.isCachedFileAvailable(item.fileName)) {
										cache.setFlag(uri, true);
									} else {
										cache.setStatus(uri, CacheState.NONE);
									}
									notify = true;
								}
								CacheState state = item.state;
								if (autoDownload && state == CacheState.QUEUED) {
									if (ai.isDownloadable() && !ai.type.isLiveStream()) {
										cache.download(ai.uri);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!isPlayingPlaylist || !isCurrent) {
										cache.setStatus(uri, CacheState.STOPPED);
										notify = true;
									}
								}
							}
							// This runs whether or not the URI was tracked above; a playing item
							// is marked STREAMING or PLAYING and a paused one PAUSED.
							if (isPlayingPlaylist && isCurrent) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										cache.setStatus(uri, CacheState.STREAMING);
									} else {
										cache.setStatus(uri, CacheState.PLAYING);
									}
									notify = true;
								} else if (service.isPaused()) {
									cache.setStatus(uri, CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					notify = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							if (cache.isTracked(uri)) {
								CacheItem item = cache.getCacheItem(uri);
								if (item.cached) {
									if (!(autoUnpin && activity.isCachedFileAvailable(item.fileName))) {
										cache.setFlag(uri, false);
										notify = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									if (autoUnpin && activity.isCachedFileAvailable(item.fileName)) {
										cache.setFlag(uri, true);
									} else {
										cache.setStatus(uri, CacheState.NONE);
									}
									notify = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(notify);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the flag is true and this playlist
	 * is the one the service plays.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isActuallyPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The active mode uses primaryColor and inactive ones secondaryColor; SHUFFLE keeps the
	 * current drawable and only recolors it.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain drawable
	 * and differ only in color.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The following setColorFilter replaces this one, so primaryColor is the tint
					// that shows.
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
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
	 * statusText is updated even when the view cannot be found, so the saved state and the title
	 * checks still see the value.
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
	 * Recomputes the control bar from the service. Without a service, or while another playlist
	 * plays, it resets to 0:00 and the no-track title. Otherwise the bar's max is the track
	 * duration, and the title comes from the service only when none or the no-track text is shown.
	 * A value of -1 for position or duration shows 0:00, and the one-second updater is scheduled
	 * while playing. Each call installs a new seek listener.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int progress = audioService.getPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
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
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and only when this playlist is playing; once a service
				// exists, the time label follows the drag either way.
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Leaves the time label visible; it does nothing until currentTimeView has been looked up by
	 * setCurrentTime.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
