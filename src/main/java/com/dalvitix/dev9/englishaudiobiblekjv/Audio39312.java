/*
 * Runs one audio playlist screen. It binds to AudioService for playback and AudioCacheService for
 * downloaded files, and reflects playback in a seek bar, play/pause buttons, a title and
 * shuffle/repeat indicators. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio39312_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The playlist field is shared with the service through setPlaylist, and
 * when the service already holds an equal playlist its instance is adopted. onStart binds the
 * service and registers the receivers, and onStop undoes both, so broadcasts and service calls
 * only reach a started activity.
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
import android.view.ViewGroup;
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
 * The activity is the click listener for the player buttons and receives row clicks and context
 * menu creation from PlaylistAdapter.
 */
public class Audio39312 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Ids for the two managed dialogs: DIALOG_TRACK_INFO is the progress dialog shown while
	 * metadata is fetched, and DIALOG_SHOWING_TRACK_INFO is the result dialog that replaces it.
	 * The values must differ because showDialog and removeDialog key their cache on them.
	 */
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO = 3;

	/**
	 * Row layout handed to each PlaylistAdapter created in refreshAdapter.
	 */
	static final int TRACK_LAYOUT = R.layout.audio_list_row_audio39312;

	private static boolean sEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled queries it
	 * with "none".
	 */
	private static AndromoActivity.ActivityHelper ACTIVITY_HELPER = new AndromoActivity.ActivityHelper();

	/**
	 * Background of the controls bar, set only by applyColors when it gets a text color other than
	 * -1.
	 */
	private int controlsColor;
	/**
	 * Last text passed to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; serviceRef.get() may
	 * also yield null, so every use is guarded.
	 */
	private AudioService audioService;
	private Audio39312.AudioServiceReceiver serviceReceiver;
	private boolean cacheBound;
	/**
	 * Null while not bound; the download and delete menu actions then fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private Audio39312.SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio39312.CacheSyncTask cacheTask;
	/**
	 * Content view of the result dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, saved with the instance and reapplied after the dialog
	 * lays out.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are written by fillTrackInfo and saved in the instance state, so a
	 * recreated activity can show the same track info dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is parcelled into the saved state, and finding it on
	 * restore marks that a fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewHtml against an item's uri; it is volatile so the value written on one
	 * thread is seen by fetch callbacks on another.
	 */
	volatile String lastHtml;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager; it
	 * drives loading, saving and refreshing.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoStart;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null whenever that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;  // start the "refreshing" progress animation once the refresh menu item exists
	/**
	 * Keeps the refresh item in the options menu; restored from the saved state.
	 */
	private boolean needRefresh;
	/**
	 * True while the result dialog is up; its buttons and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It may be replaced by the service's instance or by a freshly loaded
	 * one, so code that keeps a reference should read the field again.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index given to ListNames.getName to build share text when no track text is available; starts
	 * at -1.
	 */
	int selectedIndex = -1;
	private int pendingGroup = -1;     // context menu group waiting for a permission result
	private int pendingItemId = -1;    // context menu item waiting for a permission result
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the previous one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int accentColor = -536870913;       // For play/pause/title/time
	private int secondaryColor = -536870913;    // For shuffle/repeat indicators
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;  // true if we've asked the OS to bind AudioService, but the connection hasn't been initialized yet
	/**
	 * These flags gate both the context menu entries in onCreateItemContextMenu and their handling
	 * in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;     // if true, the options menu has a prominent share button
	/**
	 * Alternates on each blinker tick to show and hide the current time.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the thread that constructs the activity, so posted runnables run on the UI
	 * thread; fetch callbacks use it to reach dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track requested by the AutoPlayTrack intent extra, -1 for none. It is consumed once, when
	 * the service connects or when the adapter is refreshed with the service present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService. On connect it reconciles the activity's playlist with the one
	 * the service already holds and then runs any pending auto-start.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef; its get() result may be null,
			// which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Updated before the playlist reconciliation so the UI first reflects whatever the
			// service is doing.
			updatePlayerState();
			isDebugLogging();
			// A paused track from this playlist makes the current time blink.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				pauseBlink();
			}
			// Reconciliation: if the service holds an equal non-empty playlist, its instance is
			// adopted here and in the adapter so both sides share one object; if it holds none,
			// ours is handed over; a different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						// shouldSyncCache returns false, so auto-resume is turned off here.
						audioService.setAutoResume(shouldSyncCache());
						shouldSyncCache();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(shouldSyncCache());
				}
				shouldSyncCache();
				// An explicit autoPlayTrack takes precedence over pendingAutoStart, and both are
				// cleared once either has started a track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoStart = false;
				} else if (pendingAutoStart) {
					playTrack(0);
					pendingAutoStart = false;
				}
			}
			// The indicators show the saved preferences, not the service's modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService; cacheBound follows its state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache file is selected first, and then mergeAndDelete runs with this activity's
			// own file name.
			cacheService.changeFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio39312_cache.dat");
			shouldSyncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
			shouldSyncCache();
		}
	};
	/**
	 * On each BlinkTimer tick the current time view is toggled between visible and invisible;
	 * nothing happens before that view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the service position once a second. It reschedules itself only while the service is
	 * playing, so a pause or stop ends the loop until updatePlayerState posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows "0:00" as the time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					// The early return skips the debug check when the seek bar exists.
					return;
				}
				isDebugLogging();
			}
		}
	};

	/**
	 * The helper is asked with "none" for this activity.
	 */
	@Override protected final boolean isHelperEnabled() {
		return ACTIVITY_HELPER.isEnabled(this, "none");
	}

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected final String getActivityTitle() {
		return getString(R.string.Audio39312_activity_title);
	}

	@Override protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls, the list and any saved state, then decides how the playlist is
	 * obtained: a static playlist is built at once, an expandable one is loaded by the playlist
	 * manager, and if the manager is already busy the activity waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39312_activity_title);
		ImageButton btn;  // temporary reference

		// The controls come from a ViewStub; with an inflated id of -1 the inflated layout keeps
		// its own id, which applyColors later looks up as the controls layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields because setPlayPauseVisible toggles them often; each
		// lookup is skipped once the field is set.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, so it can skip relayout of itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// True when the saved state holds an item whose info was being fetched.
		boolean requestedNow = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) requestedNow = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is shown at once; the service may overwrite it later.
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not start the requested
		// track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoStart = false;
		// When the manager is neither loading nor expanding, the activity decides here whether the
		// playlist must be loaded or can be built from the resource arrays.
		if (!Audio39312_PlaylistManager.isLoadingOrExpanding(this)) {
			// no cached playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39312_track_types, R.array.Audio39312_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Worked cases: a fresh start gives 86400000 ms, one day; a restore while the info
				// dialog was showing, or while an info fetch was pending, gives 0. The value is
				// passed as MAX_AGE_MILLISECS.
				final long maxAge = this.showingTrackInfo || (savedInstanceState != null && requestedNow) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// a simple (static) playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39312/playlist_341749_214224_39312";
				builder = builder.addTracks(this, R.array.Audio39312_track_files, R.array.Audio39312_track_titles, R.array.Audio39312_track_descriptions, R.array.Audio39312_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a recreated activity keeps the restored flags; only a
			// fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39312_track_types, R.array.Audio39312_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio39312_PlaylistManager.isExpanding(this)) {
				startRefreshing();  // expanding of the cached playlist is in progress
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ViewGroup layout = (ViewGroup) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, (LinearLayout) layout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the accent color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Applies foreground colors to the player controls: the accent color to play/pause, title, times and
	 * prev/next, and a secondary color (derived from the Toolbar theme) to the shuffle/repeat indicators.
	 *
	 * @param primaryAccentColor accent color, or -1 to take it from the Toolbar theme
	 */
	private void applyTheme(int primaryAccentColor) {
		// -1 is the sentinel for using the theme. If there is no toolbar theme, accentColor keeps
		// its previous value.
		if (primaryAccentColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = primaryAccentColor;
		}

		// The secondary color falls back to the accent color and is replaced only when a toolbar
		// theme exists.
		secondaryColor = accentColor;  // default
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(accentColor);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setTextColor(accentColor);
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setTextColor(accentColor);
	}

	/**
	 * A text color of -1 leaves the controls background unchanged; the accent color is passed on,
	 * where -1 again means the theme color.
	 */
	@Override protected final void applyColors(int primaryTextColor, int primaryAccentColor) {
		if (primaryTextColor != -1) {
			controlsColor = primaryTextColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}
		applyTheme(primaryAccentColor);
	}

	/**
	 * Lower-cases the prefix and appends "_event", so the result is "audio_event".
	 */
	private static String getEventName() {
		final String bOpt;
		bOpt = "Audio";
		String myName = bOpt.toLowerCase() + "_event";
		return myName;
	}

	/**
	 * Binds the audio service and registers the three local receivers, then refreshes the controls
	 * from whatever the service currently holds.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindPending stays true until onStop unbinds, so repeated onStart calls while a
		// bind is in flight do not bind twice.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;  // don't set this back to false until the service is unbound
			Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		final LocalBroadcastManager receivers = broadcastManager;
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new Audio39312.AudioServiceReceiver();
			if (serviceReceiver != null) receivers.registerReceiver(serviceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio39312.SetRingtoneReceiver();
			if (ringtoneReceiver != null) receivers.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) receivers.registerReceiver(playlistReceiver, filter);
		}

		// Runs even before the service connects; with no service the controls show the idle state.
		updatePlayerState();
	}

	/**
	 * Only an expandable playlist is checked again: an EXPANDED status triggers a new expansion,
	 * and a SAVED status reloads it with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio39312_PlaylistManager.getStatus(this);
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

	/**
	 * Saves the list scroll position, the playback state and the current track to the activity
	 * preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		ViewGroup layout = (ViewGroup) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, (LinearLayout) layout);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * releases the service, the receivers and the cached views that onStart and updatePlayerState
	 * look up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio39312_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these cached views makes updatePlayerState and setTitleText look them up again
		// after the next start.
		titleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any pending start request.
		stopRefreshing();
	}

	/**
	 * A running metadata fetch is cancelled before the activity goes away, and the blinker is
	 * stopped.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info dialog state, the refresh flags and the status text so onCreate can
	 * restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is up, since trackInfoView belongs
		// to that dialog.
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist with
	 * only the path, load mode and saved modes is parked as the manager's current playlist before
	 * the service starts, and the result arrives as a PLAYLIST_EXPANDED broadcast that
	 * PlaylistManagerReceiver handles.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39312_PlaylistManager.class);
		// store our playlist, with the current shuffle/repeat modes:
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39312/playlist_341749_214224_39312";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		Audio39312_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39312_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39312_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39312_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39312_track_types);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39312_playlist.json");
		// The manager is asked to save the expanded playlist as well.
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops when PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshing();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. If the service is available, it runs a pending autoPlayTrack or
	 * pendingAutoStart.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, TRACK_LAYOUT);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// restore last scroll position if any
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The index comes from savePosition and defaults to 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			// start autoPlayTrack or pendingAutoStart, if either of these are set
			boolean same;
			if (autoPlayTrack >= 0) {
				same = playlist.isSamePlaylist(audioService.getPlaylist());
				// A track is started only when the service is stopped, or paused on another
				// playlist. Example: autoPlayTrack 3 while the service is paused on this same
				// playlist starts nothing, but autoPlayTrack is still reset to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoStart) {
				same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, pendingAutoStart is already false.
				return;
			}
			pendingAutoStart = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
	 * playing and is counted as a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio39312_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39312");
	}

	/**
	 * Makes the given index current, looks the item up through the adapter and asks the service to
	 * play it. Nothing is sent unless both the item and the service exist.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			// A track the user chose does not resume automatically.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", track);
			startService(intent);

			titleView = null;  // audio service will set title appropriately
			// If the service is not bound, the play intent is also used to bind it, and
			// onServiceConnected refreshes the controls instead of the call below.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerState();
		}
	}

	/**
	 * Shared preference file holding the shuffle and repeat modes. It is separate from
	 * getPreferences, which is private to this activity class and holds the scroll index and
	 * playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, and saves it
	 * under REPEAT_MODE. commit writes synchronously, so a getRepeatMode call right after sees the
	 * new value.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// A null or empty message shows no toast, which is how the options menu applies the mode
		// silently.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
	 * when switching to SHUFFLE, then updates the indicator and saves the mode under
	 * PLAYLIST_MODE.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// the playlist in the service needs the new mode too
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only if its order differs from the local
			// playlist's; with no local playlist it is always shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true)) {
				activePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The saved preference wins, defaulting to OFF when nothing is stored. An unknown stored name
	 * makes Enum.valueOf throw IllegalArgumentException. The playlist and service are consulted
	 * only when no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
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
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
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
	 * Saves the first fully visible row, the playlist's playback state name and its current index
	 * to the activity preferences.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Inflates the options menu, pins the share action when enabled, and keeps the refresh item
	 * only while a refresh is possible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		// A refresh requested before the menu existed is started now that refreshMenuItem is
		// available.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu = null;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			MenuItem subItemShuffleOff = null;
			MenuItem subItemShuffleOn = null;
			if (subMenu != null) {
				subItemShuffleOff = subMenu.findItem(R.id.shuffle_mode_off);
				subItemShuffleOn = subMenu.findItem(R.id.shuffle_mode_on);
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					if (subItemShuffleOff != null) {
						subItemShuffleOff.setChecked(true);
					}
				} else {
					if (subItemShuffleOn != null) {
						subItemShuffleOn.setChecked(true);
					}
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			MenuItem subItem = null;
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted mode check the off entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dispatches the options menu. Items that set handled return true; the rest, including both
	 * shuffle entries, are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The scroll position is saved before the list is rebuilt by the expansion.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio39312_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39312");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			// Share text comes from the service's now-playing text (plus the uri for a remote
			// track), else from the selected playlist item, else from ListNames. Example: now
			// playing "Psalm 1" from a remote file gives the listening_to text for "Psalm 1", a
			// space, then the uri.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						String podcastFile = currentTrack.uri;
						if (text.length() > 0) text += " ";
						text += podcastFile;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// not listening yet; share the currently selected track
					AudioItem currentTrack = playlist.getCurrentItem();
					text = describeItem(currentTrack);
				}
				if (text.length() == 0) {
					String newTitle = ListNames.getName(this, this.selectedIndex);
					text = getString(R.string.listening_to, newTitle);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.shuffle_mode_on: {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			// The repeat entries act only when a playlist exists; otherwise they fall through to
			// the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist reports as this one; it decides
	 * whether service broadcasts and transport buttons act on this screen.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the row menu. The group id names the action and the item id carries the row index,
	 * which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3
	 * alarm sound and 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with a phone radio.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Carries out the chosen row action. The item id is the row index and the group id selects the
	 * action; every handled group returns true even if its guards let nothing happen, while an id
	 * of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id != -1) {
			AudioItem item = null;

			switch (menuItem.getGroupId()) {
				case 6:
					// track info
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null) {
							item.type.isLiveStream();
							pendingItem = item;
							showDialog(DIALOG_TRACK_INFO);  // shows the progress dialog; the track info dialog follows on completion
						}
					}
					break;
				case 1:
					// Ringtone-type actions need the system write-settings permission first; once
					// that is granted the storage permission is requested, and only then is the
					// sound set.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, id);
							break;
						}
						requestWriteSettings(1, id);
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, id);
							break;
						}
						requestWriteSettings(2, id);
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, id);
							break;
						}
						requestWriteSettings(3, id);
					}
					break;
				case 4: {
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							item = playlist.getItem(id);
							if (item != null) {
								String text = describeItem(item);
								// Share falls back to the ListNames entry when describeItem gives
								// nothing.
								if (text.length() == 0) {
									String newTitle = ListNames.getName(this, this.selectedIndex);
									text = getString(R.string.listening_to, newTitle);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Download and play: a pending PLAY intent for the row, along with a pending load
				// intent for the saved playlist, is handed to the cache service. The cache service
				// runs it when the download finishes; it is started directly when the cache
				// service is not bound.
				case 11: {
					// download and play
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so it
							// is not matched to an earlier one with the same intent.
							int requestCode = IdGenerator.next();

							Playlist currentPlaylist = this.playlist;
							String newPlaylistTitle = item.title;
							Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", id);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39312_PlaylistManager.getActionPrefix());

							if (newPlaylistTitle != null && !newPlaylistTitle.isEmpty()) {
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", newPlaylistTitle);
							}

							Intent loadIntent = Audio39312_PlaylistManager.createLoadIntent(this, "Audio39312_playlist.json");
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
							if (pending != null) {
								if (cacheService != null) {
									cacheService.startDownload(item.uri, false, true, pending);
								} else {
									Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pending);
									startService(downloadIntent);
								}
								getEventName();
								getString(R.string.Audio39312_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio39312");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Plain download: the bound cache service is called directly, otherwise it is
				// started with AUTOPLAY false.
				case 12: {
					// download
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri);
							} else {
								Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (playlist != null && cacheService != null) {
						item = playlist.getItem(id);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(id);
					getEventName();
					getString(R.string.Audio39312_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39312");
					break;
				}
				case 15: {
					playTrack(id);
					getEventName();
					getString(R.string.Audio39312_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39312");
					break;
				}
				// Pause and stop act only when the service plays this playlist and the row is its
				// current track.
				case 16: {
					// pause
					if (audioService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selected = playlist.isCurrentIndex(id);
						if (same && selected) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					// stop
					if (audioService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selected = playlist.isCurrentIndex(id);
						if (same && selected) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// Restart: for the playing row the service seeks to 0; any row also has its saved
				// progress reset to 0 when the cache service is bound. The list is redrawn so the
				// row shows the change.
				case 18: {
					// play from the beginning
					boolean trackChanged = false;
					if (audioService != null && playlist != null) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean selected = playlist.isCurrentIndex(id);
						if (same && selected) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(id), 0);
							}
							trackChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(id), 0);
							trackChanged = true;
						}
						if (trackChanged) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// delete the downloaded file
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.uri);
							} else {
								Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Records the pending action, then either asks for storage permission, possibly after a
	 * rationale dialog, or sets the sound directly when permission is already held. The group (1,
	 * 2 or 3) doubles as the request code, so onRequestPermissionsResult maps it back to the sound
	 * type.
	 */
	private void requestStoragePermission(int group, int itemId) {
		this.pendingGroup = group;
		this.pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								// Declining or dismissing clears the pending action, so a later
								// permission result cannot act on it.
								pendingGroup = -1;
								pendingItemId = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio39312.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
								return;
							}
							default: {
								pendingGroup = -1;
								pendingItemId = -1;
								return;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(Audio39312.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			return;
		}
		switch (group) {
			case 1: {
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		// Cleared after a direct set, because no permission result will follow.
		this.pendingGroup = -1;
		this.pendingItemId = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code is the context menu group, so codes 1, 2 and 3 become ringtone,
	 * notification and alarm sounds. The pending action is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}

	/**
	 * Explains the need and, on OK, opens the system screen that lets this package write settings.
	 * Request code 50 brings the result to onActivityResult, which continues with the storage
	 * permission.
	 */
	private void requestWriteSettings(int group, int itemId) {
		this.pendingGroup = group;
		this.pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingGroup = -1;
						pendingItemId = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
						startActivityForResult(settingsIntent, 50);
						return;
					}
					default: {
						pendingGroup = -1;
						pendingItemId = -1;
						return;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Settings.System.canWrite exists from API 23; before that the permission is granted at
	 * install and counts as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Can be called from a fetch callback off the UI thread. The task and pending item are cleared
	 * at once, and the dialog swap is posted to the handler: the progress dialog is removed, the
	 * fields are filled, the scroll is reset and the result dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_TRACK_INFO);
				fillTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_SHOWING_TRACK_INFO);
				// The analytics label depends on whether the item's uri differs from lastHtml.
				if (isNewHtml(item.uri)) {
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					return;
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
			}
		});
	}

	/**
	 * Turns an item and optional stream info into the dialog strings. The info is compared by
	 * reference with ShoutcastInfo.empty(); null or that value leaves only the item title and no
	 * stream section.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineEndChars = System.getProperty("line.separator");
			// Example: item "Genesis 1" with song title "Chapter 1" becomes "Genesis 1", two line
			// separators, then "Chapter 1".
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineEndChars + lineEndChars + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEndChars
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEndChars
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEndChars
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineEndChars
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked so that onPrepareDialog hides their sections (a file's
		// tags come through MetadataLoadListener).
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null uri never counts as new; otherwise any value different from lastHtml does.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Managed dialogs are created once per id and cached until removeDialog; onPrepareDialog runs
	 * on every show and fills them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_SHOWING_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState read views
				// inside it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
						})
						.create();
				break;
			}
			case DIALOG_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a fetch is running; it cancels the task and
						// discards the dialog so the next show builds a new one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO);
						}
					}
				});
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	/**
	 * Fills the result dialog from the trackInfo fields, or starts the fetch for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOWING_TRACK_INFO: {
				// Every section below follows one rule: its heading, divider and text are shown
				// only when its string is non-empty and are hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView txt;
					View title, line;

					txt = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						// An empty or missing title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							txt.setText(trackInfoTitle);
						} else {
							txt.setText(getString(R.string.track_has_no_title));
						}
					}

					boolean show = false;
					title = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						show = true;
					}
					if (show) {
						if (title != null) title.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) title.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}

					show = false;
					title = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						show = true;
					}
					if (show) {
						if (title != null) title.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) title.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}

					show = false;
					title = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						show = true;
					}
					if (show) {
						if (title != null) title.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) title.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}

					show = false;
					title = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						show = true;
					}
					if (show) {
						if (title != null) title.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) title.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}

					show = false;
					title = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						show = true;
					}
					if (show) {
						if (title != null) title.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog lays out its content;
								// scrolling earlier would be clamped to a zero height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (title != null) title.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}
				}
			}
			break;

			// Preparing the progress dialog starts the fetch. A live stream is queried only when
			// its uri differs from lastHtml, otherwise empty info is shown at once. An asset is
			// read through a file descriptor. Any other item is read by uri. The stream listener ends
			// in showTrackInfo(), the file one (MetadataLoadListener) shows the file's tags.
			case DIALOG_TRACK_INFO: {
				// pendingItem is read once into a final local so the callbacks below keep the item
				// even after the field is cleared.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose uri equals lastHtml is not queried; empty info is
						// shown at once.
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(new AudioDownloadListener(this, item));
							metadataTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}
					pendingItem = item;
					TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(new MetadataLoadListener(this, item));
						metadataTask = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e1) {
							e1.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO);
									showTrackInfo(item, null);
								}
							});
							return;
						}
					}
					FileInfoTask task = new FileInfoTask(new MetadataLoadListener(this, item));
					metadataTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				// If no item is pending, for example after a restore without one, the progress
				// dialog is removed and a toast says so.
				if (handler != null) handler.post(new UnableToGetInfoToast(this));
				// The fetch never started, so only the error event is recorded.
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	/**
	 * Request code 50 returns from the write-settings screen. If the permission is now held and an
	 * action is pending, the storage step continues; otherwise the pending action is cleared.
	 * Every result is also passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// re-attempt with the storage permission
				if (pendingGroup != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingGroup, pendingItemId);
				}
			} else {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for a ringtone, the device has a phone. Each failure
	 * shows its own toast; otherwise SetRingtoneService gets the item, the playlist folder and the
	 * sound type.
	 */
	private void setRingtone(int itemId, int ringtoneType) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneTypeRef = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeRef), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used by setRingtone to their display names; any other
	 * value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are present, adds the uri for a
	 * remote item and wraps the result in the listening_to text. Example: title "T", artist "A",
	 * no album, year "Y" gives "T (A, Y)". Without a title the uri is used, and a null item gives
	 * an empty track name.
	 */
	private String describeItem(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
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
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackName = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
			}
		}

		String text = getString(R.string.listening_to, trackName);
		return text;
	}

	/**
	 * Handles the transport and mode buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service plays the playlist's current index, or 0 when there is no
					// playlist.
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio39312_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39312");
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
				// While the service plays this playlist, prev and next are forwarded to it.
				// Otherwise only the local selection moves and the list is redrawn; nothing starts
				// playing.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Shows the refresh progress by expanding the refresh item's action view. If the menu is not
	 * built yet, progressWhenReady asks onCreateOptionsMenu to do it later.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
			return;
		}
		progressWhenReady = true;
	}

	/**
	 * Clears the request even when the menu item does not exist, so a later menu build does not
	 * start the spinner.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and, when the service exists, with its player state. The activity field must
	 * be set before execute, since both callbacks dereference it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio39312 activity;

		/**
		 * Runs on the UI thread and redraws the list only if the pass reported a change and was
		 * not cancelled.
		 */
		@Override protected final void onPostExecute(Object result) {
			Boolean bool = (Boolean) result;
			if (!isCancelled() && bool && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Returns TRUE when any cache record changed, so onPostExecute knows to redraw.
		 */
		@Override protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean needsPlaylistRefresh = false;
			if (playlist != null && activity.cacheService != null) {
				boolean cacheToDiskIfAvailable = CacheSettings.isCacheEnabled();
				boolean resumeAutomatically = CacheSettings.isAutoDownloadEnabled();
				AudioCacheService cacheService = activity.cacheService;

				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isCurrentSong is only used together with playlistPlaying, so while another
					// playlist plays no row receives a player state and any row marked playing or
					// streaming is set to STOPPED.
					AudioItem currentSong = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String resourceName = audioItem.uri;
						boolean isCurrentSong = audioItem.isSameAs(currentSong);
						if (cacheService.isTracked(resourceName)) {
							// sync cache
							CacheItem cacheItem = cacheService.getCacheItem(resourceName);
							if (cacheItem.cached) {
								// fileExists is false whenever disk caching is disabled, so
								// disabling it clears every cached flag on the next pass.
								boolean fileExists = cacheToDiskIfAvailable && activity.isCachedFile(cacheItem.fileName);
								if (!fileExists) {
									cacheService.setFlag(resourceName, false);
									needsPlaylistRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheToDiskIfAvailable && activity.isCachedFile(cacheItem.fileName);
								if (fileExists) {
									cacheService.setFlag(resourceName, true);
								} else {
									cacheService.setStatus(resourceName, CacheItem.CacheState.NONE);
								}
								needsPlaylistRefresh = true;
							}
							// now handle the queue and playback states:
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads resume only when automatic downloading is enabled
							// and the item can be downloaded.
							if (resumeAutomatically && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									cacheService.download(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentSong)) {
								cacheService.setStatus(resourceName, CacheItem.CacheState.STOPPED);
								needsPlaylistRefresh = true;
							}
						}
						// sync the player state of the current track
						if (playlistPlaying && isCurrentSong) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService.setStatus(resourceName, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setStatus(resourceName, CacheItem.CacheState.PLAYING);
								}
							} else {
								// A current track that is neither playing nor paused keeps its
								// state and does not mark a change.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								cacheService.setStatus(resourceName, CacheItem.CacheState.PAUSED);
							}
							needsPlaylistRefresh = true;
						}
					}
				} else {
					// Without the audio service only the file checks run; queue and player states
					// are left as they are.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String resourceName = audioItem.uri;
						if (cacheService.isTracked(resourceName)) {
							CacheItem cacheItem = cacheService.getCacheItem(resourceName);
							if (cacheItem.cached) {
								boolean fileExists = cacheToDiskIfAvailable && activity.isCachedFile(cacheItem.fileName);
								if (fileExists) {
									continue;
								}
								cacheService.setFlag(resourceName, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean fileExists = cacheToDiskIfAvailable && activity.isCachedFile(cacheItem.fileName);
								if (fileExists) {
									cacheService.setFlag(resourceName, true);
								} else {
									cacheService.setStatus(resourceName, CacheItem.CacheState.NONE);
								}
							}
							needsPlaylistRefresh = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(needsPlaylistRefresh);
		}

		@Override protected final void onCancelled() {
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than the given age; it
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge_ms) {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.action.LOAD", null, this, Audio39312_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39312_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_ms);
		startService(intent);
	}

	/**
	 * The playlist is parked in the manager before the SAVE intent is sent, so the service finds
	 * it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.action.SAVE", null, this, Audio39312_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39312_playlist.json");
		Audio39312_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The pause button shows only while playing this playlist; exactly one of the two buttons is
	 * visible.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		boolean playing = isPlaying && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created once and then only its text changes.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Refreshes the seek bar, times, title and buttons. When the service plays this playlist it
	 * enables seeking and starts the one-second position polling; otherwise it resets the controls
	 * to the idle state.
	 */
	private void updatePlayerState() {
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when the title view
					// is not cached yet, no status is set, or the status is the no_track text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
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
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still plays this playlist; the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			setPlayPauseVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			// The idle state never blinks.
			startBlink();

			// The list is redrawn so no row keeps a playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * SHUFFLE shows the accent color; SEQUENTIAL and any other mode show the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF shows the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setTotalTimeText(String text) {
		// The time and title views are found lazily and cached; setTitleText records statusText
		// even when there is no title view.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Stops the blinker and leaves the current time visible; it is called for every state other
	 * than paused.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path it maps to
	 * exists on disk.
	 */
	private boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Starts the blinking that marks a paused track.
	 */
	private void pauseBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Copies the current track and play state of the service's playlist into the given playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service's playlist does not match the activity's playlist field but
				// isSamePlaylist with the new one, the current track is carried over. The service
				// index is kept if it still points at the service's current item, else that item
				// is searched in the new playlist by identity and then by uri. Example: index 4
				// holds a different item while the current item is found at 6, so 6 becomes
				// current.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist in the service is left untouched and is not
						// replaced.
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentTrack = newPlaylist.indexOf(current);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The play state is copied whenever the service has a playlist, and the new
				// playlist is then handed to the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Both indicators show the saved preferences.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private static boolean isPlayingRefreshEnabled() {
		return true;
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean isNowPlayingLogging() {
		return true;
	}

	/**
	 * Returns false, so every setAutoResume call that takes its value turns auto-resume off.
	 */
	private static boolean shouldSyncCache() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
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
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's, a missing saved playlist triggers an expansion, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field changes, against the old playlist: true when the
				// service has no playlist or holds this one.
				final boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio39312.this.playlist));
				final Playlist.RepeatMode lastRepeat = getRepeatMode();
				final Playlist.ShuffleMode lastShuffle = getShuffleMode();

				Playlist playlist = Audio39312_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio39312.this.playlist = playlist;
					// The saved modes override whatever the loaded playlist carried.
					Audio39312.this.playlist.repeatMode = lastRepeat;
					Audio39312.this.playlist.shuffleMode = lastShuffle;
					syncServicePlaylist(Audio39312.this.playlist);
					refreshAdapter();
					updateModeIndicators();
					// The loaded playlist is saved back at once; this path also refreshes the
					// player controls.
					savePlaylist();
					if (playlistPlaying) {
						audioService.setPlaylist(Audio39312.this.playlist);
						audioService.retryCount = 0;
					}
					isPlayingRefreshEnabled();
					updatePlayerState();
					isDebugLogging();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						pauseBlink();
					}
					shouldSyncCache();
				}
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio39312.this.playlist));
				final Playlist.RepeatMode lastRepeat = getRepeatMode();
				final Playlist.ShuffleMode lastShuffle = getShuffleMode();

				Playlist playlist = Audio39312_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio39312.this.playlist = playlist;
					Audio39312.this.playlist.repeatMode = lastRepeat;
					Audio39312.this.playlist.shuffleMode = lastShuffle;
					syncServicePlaylist(Audio39312.this.playlist);
					refreshAdapter();
					updateModeIndicators();
					// Same as the loaded case, except the playlist is not saved here and the
					// player controls are not refreshed.
					if (playlistPlaying) {
						audioService.setPlaylist(Audio39312.this.playlist);
						audioService.retryCount = 0;
					}
					shouldSyncCache();
				}
				stopRefreshing();
				return;
			}
			// Only ERROR broadcasts reach the status check; ERROR_SAVING and ERROR_LOADING are
			// ignored, and ERROR_EXPANDING stops the spinner.
			if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			shouldSyncCache();
		}
	}

	/**
	 * Updates the controls from the audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts arriving while the service plays another playlist are ignored.
			if (!isPlaylistPlaying()) return;  // the broadcast is about another playlist
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; a null extra makes valueOf throw
				// NullPointerException.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped resets the seek bar and blanks the title unless it already shows the
					// no_track text.
					case Stopped: {
						resetSeekBar();
						setPlayPauseVisible(false);
						startBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Playing: {
						isPlayingRefreshEnabled();
						updatePlayerState();
						setPlayPauseVisible(true);
						startBlink();
						break;
					}
					case Paused: {
						setPlayPauseVisible(false);
						pauseBlink();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows so their play state matches.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				isDebugLogging();
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingLogging();
				String npt = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the service has stopped, any new text is blanked
				// unless the title already shows no_track.
				if (npt == null || npt.length() == 0) {
					npt = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						npt = "";
					}
				}
				setTitleText(npt);
				return;
			}
			// An ERROR broadcast puts its message, when there is one, in the title.
			if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}
}
