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
 * Activity that is also the click listener for every control button and the item-click and
 * context-menu listener for the list; updatePlaylistView passes this same instance three times
 * when it creates the PlaylistAdapter.
 */
public class Audio39253 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener 
{
	private static boolean initialized = true;
	private String statusText;
	/**
	 * Sound request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound,
	 * or -1 for none. It doubles as the permission request code, and every dialog exit or
	 * permission result puts it back to -1.
	 */
	private int pendingType;
	/**
	 * Playlist index that goes with pendingType across the permission dialogs and the system
	 * settings screen; -1 means no request is waiting.
	 */
	private int pendingTrack;
	private PlayerType jPlayerType;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	private Toast toast;
	/**
	 * Controls-bar background colour last passed to applyColors; a value of -1 there leaves it
	 * unchanged.
	 */
	private int jControlsBackground;
	/**
	 * Tint for the play, pause, previous and next buttons, the title and both time labels. The
	 * constructor gives it a fixed default, and applyThemeColors replaces it with the toolbar
	 * theme's primary colour or an explicit value.
	 */
	private int themeColor;
	/**
	 * Tint for the shuffle and repeat indicators while they are off. applyThemeColors sets it to
	 * the theme's secondary colour, falling back to themeColor.
	 */
	private int accentColor;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
	 * start uses it to choose between binding and only refreshing the controls.
	 */
	private boolean serviceBound;
	/**
	 * Set when a bind has been requested, so onStart does not issue a second bindService while the
	 * first connection is still pending.
	 */
	private boolean binding;
	/**
	 * Service instance taken from the binder on connection. Most methods return early or skip
	 * service work while it is null, and onDestroy clears it.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist shown in the list. onCreate builds it from resources, or the manager receiver
	 * replaces it with the loaded or expanded one; start, play and mode changes hand this object
	 * to the service.
	 */
	private Playlist currentPlaylist;
	/**
	 * Starts at -1 and is read only as the argument to ListNames.getName when share text falls
	 * back to a generic name.
	 */
	int nowPlayingIndex;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private Audio39253.CacheUpdateTask cacheUpdateTask;
	/**
	 * The constructor sets the ringtone, notification and alarm flags to false and both share
	 * flags to true; onCreateItemContextMenu and onContextItemSelected check these flags before
	 * adding or acting on the matching entries.
	 */
	private boolean showRingtone;
	private boolean showNotificationSound;
	private boolean showAlarmSound;
	private boolean showShare;
	private boolean showShareItem;
	/**
	 * True when the track resource arrays can be expanded by the playlist manager; it decides
	 * whether onRestart reloads and onStop saves the playlist file, and it survives rotation
	 * through the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh progress should start once the menu exists, because startRefresh
	 * can run in onCreate before onCreateOptionsMenu has supplied refreshItem.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Inflated body of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved across recreation and reapplied by a posted
	 * scrollTo once the dialog view is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog is open; its OK button and cancel listener set it back to
	 * false.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * Running metadata fetch for trackInfoItem; the progress dialog's cancel, showTrackInfo and
	 * onDestroy all clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewPage. It is saved and restored under the bundle key shown in
	 * onSaveInstanceState and is volatile, so a write from another thread is seen by the reader.
	 */
	volatile String lastBadPage;
	/**
	 * Created in the constructor and bound to the thread that constructs the activity;
	 * showTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler handler;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * When true and no autoPlayTrack is set, the first track starts once both the service and the
	 * playlist are ready; onCreate resets it to false.
	 */
	private boolean autoStartPending;
	/**
	 * Display rotation read in onCreate; it stays -1 when no default display is available.
	 */
	private int rotation;
	private static AndromoActivity.ActivityHelper activityHelper;
	/**
	 * Whether the next blink tick makes the current-time label visible; it flips on every tick.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinkTimer;
	private Runnable progressUpdater;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private MetadataLoader cacheObserver;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed either
	 * when the service connects or in updatePlaylistView, whichever finds both the playlist and
	 * the service first.
	 */
	private int autoPlayTrack;
	
	static 
	{
		// One helper shared by every instance of this activity, created when the class is loaded.
		Audio39253.activityHelper = new AndromoActivity.ActivityHelper();
	}
	
	/**
	 * Sets the -1 sentinels for pending requests, the now-playing index, rotation and autoplay,
	 * and builds the runnables and service connections; they are fields so the same instances can
	 * be posted, removed and unbound later.
	 */
	public Audio39253() 
	{
		this.pendingType = -1;
		this.pendingTrack = -1;
		this.nowPlayingIndex = -1;
		this.jPlayerType = PlayerType.STREAM;
		this.toast = null;
		this.themeColor = -536870913;
		this.accentColor = -536870913;
		this.serviceBound = false;
		this.binding = false;
		this.showRingtone = false;
		this.showNotificationSound = false;
		this.showAlarmSound = false;
		this.showShare = true;
		this.showShareItem = true;
		this.handler = new Handler();
		this.rotation = -1;
		this.blinkVisible = false;
		// Each tick shows or hides the current-time label according to blinkVisible and then flips
		// the flag. Starting from false, the first tick hides the text, the second shows it, and
		// so on. The tick does nothing before the label has been looked up.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio39253.this.currentTimeView != null) {
					if (Audio39253.this.blinkVisible) {
						Audio39253.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						Audio39253.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio39253.this.blinkVisible = !Audio39253.this.blinkVisible;
				}
			}
		});
		// Refreshes the seek bar and elapsed time from the service position and reposts itself one
		// second later only while the service reports playing, so a pause or stop ends the loop
		// without explicit removal.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
			if (Audio39253.this.audioService == null) {
				return;
			}
			if (Audio39253.this.seekBar != null) {
				final int position = Audio39253.this.audioService.getPosition();
				// A position of -1 means the service has none to report; the label then shows
				// 0:00.
				if (position != -1) {
					Audio39253.this.seekBar.setProgress(position);
					Audio39253.this.setCurrentTime(TimeFormatter.format(position));
				}
				else {
					Audio39253.this.seekBar.setProgress(position);
					Audio39253.this.setCurrentTime("0:00");
				}
				if (Audio39253.this.audioService.isPlaying()) {
					Audio39253.this.seekBar.postDelayed(Audio39253.this.progressUpdater, 1000L);
				}
			}
			}
		};
		this.autoPlayTrack = -1;
		// On connection the service reference is taken from the binder, the controls are redrawn,
		// and the two playlists are reconciled. If the service already holds a non-empty playlist
		// with the same identity, its instance replaces currentPlaylist so both sides share one
		// index and state. If the service has no playlist or an empty one, it is given
		// currentPlaylist. A different non-empty playlist on the service is left alone.
		this.playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			Audio39253.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio39253.this.serviceBound = true;
			Audio39253.this.updateControls();
			// A paused track of this playlist is shown by blinking the elapsed time.
			if (Audio39253.this.audioService != null && Audio39253.this.isCurrentPlaylistPlaying() && Audio39253.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio39253.this.startBlinking();
			}
			if (Audio39253.this.currentPlaylist != null && Audio39253.this.audioService != null) {
				final Playlist playlist = Audio39253.this.audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Audio39253.this.currentPlaylist.isSamePlaylist(playlist)) {
						Audio39253.this.currentPlaylist = playlist;
						Audio39253.this.audioService.retryCount = 0;
						Audio39253.this.audioService.setAutoResume(false);
						// The adapter is pointed at the service's instance so the list highlights
						// the track the service is actually on.
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio39253.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist);
						}
					}
				}
				else {
					Audio39253.this.audioService.setPlaylist(Audio39253.this.currentPlaylist);
					Audio39253.this.audioService.retryCount = 0;
					Audio39253.this.audioService.setAutoResume(false);
				}
				// An explicit autoplay index takes priority over the generic autostart of track 0,
				// and both are cleared once used so a later reconnection does not restart
				// playback.
				if (Audio39253.this.autoPlayTrack >= 0) {
					Audio39253.this.start(Audio39253.this.autoPlayTrack);
					Audio39253.this.autoPlayTrack = -1;
					Audio39253.this.autoStartPending = false;
				}
				else if (Audio39253.this.autoStartPending) {
					Audio39253.this.start(0);
					Audio39253.this.autoStartPending = false;
				}
			}
			// Runs after reconciliation so the shuffle and repeat icons reflect the stored modes
			// even when no playlist is present.
			Audio39253.this.applyModes();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio39253.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			// Stores the cache service and marks it bound, then calls changeFile and
			// mergeAndDelete, in that order, with the two cache file names shown.
			Audio39253.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio39253.this.cacheBound = true;
			Audio39253.this.cacheService.changeFile("audio_cache.dat");
			Audio39253.this.cacheService.mergeAndDelete("Audio39253_cache.dat");
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
			// Dropping the observer on disconnect keeps it from being used after the cache service
			// is gone.
			Audio39253.this.cacheBound = false;
			Audio39253.this.cacheObserver = null;
			}
		};
	}
	
	@Override
	protected final boolean isHelperEnabled() {
		// Delegates to the shared static helper with the key "none".
		return Audio39253.activityHelper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio39253_activity_title);
	}
    
	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}
    
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Audio39253_activity_title);
		// With -1 (View.NO_ID) as the inflated id, the inflated root keeps the id set in its own
		// layout instead of taking the stub's id, which is how applyColors can later find the
		// controls bar.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
		// other buttons are only wired to this click listener.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		// The layout must contain the list view; setHasFixedSize tells the RecyclerView that item
		// changes do not change its own size.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
	    this.layoutManager = new LinearLayoutManager(this);
	    this.recyclerView.setLayoutManager(this.layoutManager);
		// Local flag that is true when the saved state shows the info dialog or a track-info
		// request was still in progress (a restored trackInfoItem). It decides the load age below.
		boolean showingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Key names must match those written in onSaveInstanceState; a missing key yields
			// null, 0 or false.
			this.lastBadPage = bundle.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			// A restored status text is put back on the title straight away so the screen does not
			// flash the default text before the service reports.
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		// The launch intent is read only on a fresh start, so autoplay is not repeated after a
		// configuration change recreates the activity.
		final Intent intent = this.getIntent();
		if (intent != null && bundle == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoStartPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file,
		// accepting a file up to one day old, or with an age of 0 when the info dialog is being
		// restored. A non-expandable playlist is built synchronously from the four resource arrays
		// with the stored shuffle and repeat modes.
		if (!Audio39253_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39253_track_types, R.array.Audio39253_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				// Both flags are checked: the field holds the saved ShowingTrackInfo value and the
				// local also covers a track-info request that was still in progress.
				if (!this.showingTrackInfo && !showingTrackInfo) {
					maxAge = 86400000L;
				}
				else {
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			}
			else {
				// The path and owner class name mark the playlist's identity; expandPlaylist
				// builds its shell with the same path and owner, presumably so isSamePlaylist can
				// match versions from either source.
				final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.path = "Audio39253/playlist_341749_214224_39253";
				final Playlist.PlaylistBuilder tracks = expander.addTracks(this, R.array.Audio39253_track_files, R.array.Audio39253_track_titles, R.array.Audio39253_track_descriptions, R.array.Audio39253_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = this.getShuffleMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				this.currentPlaylist = tracks.build();
				this.updatePlaylistView();
			}
		}
		else {
			if (bundle == null) {
				this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39253_track_types, R.array.Audio39253_track_files));
			}
			if (Audio39253_PlaylistManager.isExpanding(this)) {
				this.startRefresh();
			}
		}
		// STREAM_MUSIC makes the volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The display can be null, in which case rotation keeps its -1 default.
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
		// -1 tells applyThemeColors to take the colour from the toolbar theme.
		this.applyThemeColors(-1);
	}
	
	/**
	 * themeColor of -1 reads the primary colour from the toolbar theme attribute; if that
	 * attribute is 0 the previous themeColor is kept. accentColor starts equal to themeColor and
	 * is then replaced by the theme's secondary colour, with themeColor passed as the fallback.
	 * Transport buttons, title and times get themeColor, while the shuffle and repeat indicators
	 * get accentColor.
	 */
	private void applyThemeColors(final int themeColor) {
		if (themeColor == -1) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			this.themeColor = themeColor;
		}
		this.accentColor = this.themeColor;
		final int themeResId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId2 != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId2), this.themeColor);
		}
		final ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.themeColor);
		}
		final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(this.themeColor);
		}
	}
	
	@Override
	protected final void applyColors(final int jControlsBackground, final int themeColor) {
		if (jControlsBackground != -1) {
			this.jControlsBackground = jControlsBackground;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.jControlsBackground);
			}
		}
		this.applyThemeColors(themeColor);
	}
	
	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		this.jPlayerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.binding) {
			this.binding = true;
			final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
			// The player type is passed as 0 here and in the play intents below.
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			// Adding DEFAULT lets the filter also accept broadcasts that carry that category.
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio39253.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
	    if (this.ringtoneReceiver == null) {
	    	final IntentFilter intentFilter2 = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
	    	intentFilter2.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
	    	intentFilter2.addCategory("android.intent.category.DEFAULT");
	    	this.ringtoneReceiver = new Audio39253.SetRingtoneReceiver();
	    	if (this.ringtoneReceiver != null) {
	    		this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
	    	}
	    }
	    if (this.playlistManagerReceiver == null) {
	    	final IntentFilter intentFilter3 = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.ERROR");
	    	intentFilter3.addCategory("android.intent.category.DEFAULT");
	    	this.playlistManagerReceiver = new Audio39253.PlaylistManagerReceiver();
	    	if (this.playlistManagerReceiver != null) {
	    		this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
	    	}
	    }
	    this.updateControls();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio39253_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		this.savePosition();
		this.retainingInstance = false;
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio39253_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistToFile();
		}
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.binding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
	    if (this.ringtoneReceiver != null) {
	    	this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
	    	this.ringtoneReceiver = null;
	    }
	    if (this.playlistManagerReceiver != null) {
	    	this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
	    	this.playlistManagerReceiver = null;
	    }
	    this.titleView = null;
	    this.seekBar = null;
	    this.stopRefresh();
	}
	
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		this.blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadPage);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	/**
	 * Hands the manager an empty playlist shell with this screen's path, modes and owner, then
	 * starts the EXPAND action with the ids of the four track resource arrays, the playlist file
	 * name and a request to save after expanding. The expanded list arrives through the
	 * PLAYLIST_EXPANDED broadcast, and the refresh progress runs until then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39253_PlaylistManager.class);
		final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.path = "Audio39253/playlist_341749_214224_39253";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio39253_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39253_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39253_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39253_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39253_track_types);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39253_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefresh();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the index saved by savePosition (0 if none). Autoplay is handled only when both the
	 * playlist and the service exist. The chosen track starts only if the service is stopped, or
	 * paused on a different playlist, so a track already playing or paused in this list is not
	 * interrupted. For example, AutoPlayTrack 3 with the service paused on this same playlist
	 * starts nothing, yet autoPlayTrack still becomes -1.
	 */
	private void updatePlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio39253));
		}
		else {
			final PlaylistAdapter list = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (list != null) {
				list.setPlaylist(this.currentPlaylist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.currentPlaylist == null || this.audioService == null) {
			return;
		}
		// An explicit index wins over autoStartPending; both paths reach the reset at the end.
		if (this.autoPlayTrack >= 0) {
			final boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				this.start(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		}
		else {
			if (!this.autoStartPending) {
				return;
			}
			final boolean samePlaylist2 = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
				this.start(0);
			}
		}
		this.autoStartPending = false;
	}
	
	@Override
	public final void onItemClick(final int nowPlayingIndex) {
		if (nowPlayingIndex < 0) {
			return;
		}
		this.start(nowPlayingIndex);
		eventName();
		this.getString(R.string.Audio39253_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39253");
	}
	
	/**
	 * Moves the playlist to the index before anything else, so the local selection changes even
	 * when the later checks return early for a missing adapter item or an unbound service. With
	 * both present, the service receives the playlist with retries reset and auto-resume off, and
	 * a play intent with the track index. If the service is not yet bound, the same intent is used
	 * to bind so the controls update on connection; otherwise they update straight away.
	 */
	private void start(final int nowPlayingIndex) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.setCurrentIndex(nowPlayingIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = (AudioItem)playlistAdapter.getItem(nowPlayingIndex);
		}
		if (audioItem == null) {
			return;
		}
		if (this.audioService == null) {
			return;
		}
		this.audioService.setPlaylist(this.currentPlaylist);
		this.audioService.retryCount = 0;
		this.audioService.setAutoResume(false);
		final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", nowPlayingIndex);
		this.startService(intent);
		// Dropping the cached title view makes the next title update look it up again and replace
		// whatever status text was shown.
		this.titleView = null;
		if (!this.serviceBound) {
			this.binding = true;
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			this.updateControls();
		}
	}
	
	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from this
	 * activity's own getPreferences file used for scroll and playback position.
	 */
	private SharedPreferences getPlayerPrefs() {
		return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local playlist, the indicator and the stored
	 * preference, in that order; commit writes synchronously so getRepeatMode reads the new value
	 * immediately. A toast appears only for a non-empty message, so menu selections pass null and
	 * stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences playerPrefs = this.getPlayerPrefs();
		if (playerPrefs != null) {
			final SharedPreferences.Editor edit = playerPrefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * The local playlist is reshuffled when shuffle turns on. The service's playlist is reshuffled
	 * only if there is no local playlist or its order differs from the local one, so when both
	 * refer to the same object or already share an order it is not shuffled a second time. The
	 * mode is then stored and shown like the repeat mode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist != null ? !servicePlaylist.hasSameOrder(this.currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences playerPrefs = this.getPlayerPrefs();
		if (playerPrefs != null) {
			final SharedPreferences.Editor edit = playerPrefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * Reads the stored name with OFF as the default and converts it with valueOf, which throws on
	 * an unknown name and never returns null, so the playlist, service and OFF fallbacks apply
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences playerPrefs = this.getPlayerPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (playerPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.currentPlaylist != null) {
				repeatMode = this.currentPlaylist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unrecognised stored name
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences playerPrefs = this.getPlayerPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (playerPrefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.currentPlaylist != null) {
				shuffleMode = this.currentPlaylist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * with an empty list, and that is stored as 0. The playback state name and current index are
	 * stored only when a playlist exists.
	 */
	private void savePosition() {
		if (this.layoutManager == null) {
			return;
		}
		int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstCompletelyVisibleItemPosition == -1) {
			firstCompletelyVisibleItemPosition = 0;
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
				if (this.currentPlaylist != null) {
					edit.putString("playerState", this.currentPlaylist.playbackState.name());
					edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareItem) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefresh();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		final MenuItem item3 = menu.findItem(R.id.repeat_mode);
		if (item3 != null) {
			final SubMenu subMenu2 = item3.getSubMenu();
			if (subMenu2 != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						checkedItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem item4 = subMenu2.findItem(checkedItemId);
				if (item4 != null) {
					item4.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				// This entry always shows the no-current-track message and moves nowhere.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the playlist is replaced by the expansion.
				this.savePosition();
				this.expandPlaylist();
				eventName();
				this.getString(R.string.Audio39253_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39253");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// Share text prefers the service's now-playing text, unless it is empty or equals the
			// no-track string, followed by the uri of a remote current item. Without a service
			// track it describes the local current item, and an empty result falls back to the
			// name from ListNames.
			case R.id.share: {
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
					shareText = this.describeItem(this.currentPlaylist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, ListNames.getName(this, this.nowPlayingIndex));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * True when the service holds a playlist with the same identity as currentPlaylist, whether it
	 * is playing, paused or stopped; callers use it to tell this screen's playback apart from
	 * another playlist's.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	/**
	 * Menu item ids carry the playlist index (position), which onContextItemSelected reads back with
	 * getItemId. Groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		// Nothing is added without a playlist or for an out-of-range position, which leaves the
		// menu empty.
		if (this.currentPlaylist == null) {
			return;
		}
		if (!this.currentPlaylist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = this.currentPlaylist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices with telephony; hasPhone also counts a missing
		// telephony manager as a phone.
		if (this.showRingtone && this.hasPhone()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.showNotificationSound) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.showAlarmSound) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.showShare) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Track info only records the item and opens the progress dialog; onPrepareDialog for id 3
		// starts the actual fetch.
		if (groupId == 6) {
			if (this.currentPlaylist != null) {
				final AudioItem item = this.currentPlaylist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					this.trackInfoItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// System-sound entries first need WRITE_SETTINGS; with it, the flow continues to the
			// storage check, and without it the settings screen is offered and onActivityResult
			// resumes the flow.
			case 1: {
				if (this.showRingtone) {
					if (this.canWriteSettings()) {
						this.checkStoragePermission(1, itemId);
						break;
					}
					this.checkWriteSettingsPermission(1, itemId);
				}
				break;
			}
			case 2: {
				if (this.showNotificationSound) {
					if (this.canWriteSettings()) {
						this.checkStoragePermission(2, itemId);
						break;
					}
					this.checkWriteSettingsPermission(2, itemId);
				}
				break;
			}
			case 3: {
				if (this.showAlarmSound) {
					if (this.canWriteSettings()) {
						this.checkStoragePermission(3, itemId);
						break;
					}
					this.checkWriteSettingsPermission(3, itemId);
				}
				break;
			}
			case 4: {
				// Sharing one row describes that item, with the generic name as the fallback if
				// the description is empty; a missing playlist or item only shows an error toast.
				if (this.showShare) {
					Intent intent = null;
					if (this.currentPlaylist != null) {
						final AudioItem item = this.currentPlaylist.getItem(itemId);
						if (item != null) {
							final String describeItem = this.describeItem(item);
							final String text = describeItem.length() == 0 ? this.getString(R.string.listening_to, ListNames.getName(this, this.nowPlayingIndex)) : describeItem;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			// Downloads the item and then plays it. The play action is wrapped in a PendingIntent
			// together with the playlist id, the manager's action prefix, the title and a
			// PendingIntent that reloads the saved playlist, and the cache service fires it when
			// the download completes. Each PendingIntent gets a fresh request code from
			// IdGenerator, since PendingIntents differing only in extras would otherwise be
			// treated as the same one. Without a bound cache service the download goes through a
			// start-service intent instead.
			case 11: {
				if (this.currentPlaylist != null) {
					final AudioItem item = this.currentPlaylist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final Playlist playlist = this.currentPlaylist;
						final String title = item.title;
						final Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39253_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
						}
						final Intent loadIntent = Audio39253_PlaylistManager.createLoadIntent(this, "Audio39253_playlist.json");
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							if (this.cacheService != null) {
								this.cacheService.startDownload(item.uri, false, true, service);
							}
							else {
								final Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", service);
								this.startService(downloadIntent);
							}
							eventName();
							this.getString(R.string.Audio39253_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39253");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a download without autoplay, either directly or through a DOWNLOAD intent
			// when the cache service is not bound. Items that are not downloadable and live
			// streams are skipped.
			case 12: {
				if (this.currentPlaylist != null) {
					final AudioItem item = this.currentPlaylist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(item.uri);
						}
						else {
							final Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (this.currentPlaylist != null && this.cacheService != null) {
					final AudioItem item = this.currentPlaylist.getItem(itemId);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14: {
				this.start(itemId);
				eventName();
				this.getString(R.string.Audio39253_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39253");
				break;
			}
			case 15: {
				this.start(itemId);
				eventName();
				this.getString(R.string.Audio39253_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39253");
				break;
			}
			// Pause and stop apply only when the service holds this playlist and the item is its
			// current track, so choosing them on another row does nothing.
			case 16: {
				if (this.audioService != null && this.currentPlaylist != null
						&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.currentPlaylist != null
						&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			// Restart from the beginning. For the current track the service seeks to 0 and its
			// stored progress is zeroed; for any other track only the stored progress is zeroed,
			// which needs the cache service. The list redraws only when something changed.
			case 18: {
				if (this.audioService != null && this.currentPlaylist != null) {
					boolean changed = false;
					if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress2(this.currentPlaylist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (this.cacheService != null) {
						this.cacheService.setProgress2(this.currentPlaylist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the cached file, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19: {
				if (this.currentPlaylist != null) {
					final AudioItem item = this.currentPlaylist.getItem(itemId);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(item.uri);
						}
						else {
							final Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
							this.startService(deleteIntent);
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
	
	/**
	 * Records the request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog
	 * when the platform recommends one) with pendingType as the request code, or, if already
	 * granted, sets the sound at once and clears the request. Menu group 3 maps to sound type 4
	 * here, so an alarm request on track 5 becomes setAsSound(5, 4).
	 */
	private void checkStoragePermission(final int pendingType, final int pendingTrack) {
		this.pendingType = pendingType;
		this.pendingTrack = pendingTrack;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirm(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
					// OK starts the permission request and keeps the pending values for
					// onRequestPermissionsResult; cancel or any other button drops the request.
					switch (which) {
						default: {
							Audio39253.this.pendingType = -1;
							Audio39253.this.pendingTrack = -1;
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							Audio39253.this.pendingType = -1;
							Audio39253.this.pendingTrack = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio39253.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio39253.this.pendingType);
							break;
						}
					}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
					Audio39253.this.pendingType = -1;
					Audio39253.this.pendingTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
		}
		else {
			switch (pendingType) {
				case 1: {
					this.setAsSound(pendingTrack, 1);
					break;
				}
				case 2: {
					this.setAsSound(pendingTrack, 2);
					break;
				}
				case 3: {
					this.setAsSound(pendingTrack, 4);
					break;
				}
			}
			this.pendingType = -1;
			this.pendingTrack = -1;
		}
	}
	
	/**
	 * The same listener serves both buttons, and its which argument tells OK from cancel;
	 * dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirm(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrack, 1);
					break;
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrack, 2);
					break;
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrack, 4);
					break;
				}
				break;
			}
		}
		this.pendingType = -1;
		this.pendingTrack = -1;
	}
	
	/**
	 * Keeps the pending request while the user visits the system write-settings screen for this
	 * package, opened with request code 50; onActivityResult picks the flow up again, and any
	 * other dialog exit clears it.
	 */
	private void checkWriteSettingsPermission(final int pendingType, final int pendingTrack) {
		this.pendingType = pendingType;
		this.pendingTrack = pendingTrack;
		this.showConfirm(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
			switch (which) {
				default: {
					Audio39253.this.pendingType = -1;
					Audio39253.this.pendingTrack = -1;
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					Audio39253.this.pendingType = -1;
					Audio39253.this.pendingTrack = -1;
					break;
				}
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
					Audio39253.this.startActivityForResult(intent, 50);
					break;
				}
			}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
			Audio39253.this.pendingType = -1;
			Audio39253.this.pendingTrack = -1;
			}
		});
	}
	
	/**
	 * Before API 23 the permission is granted at install time, so only newer systems ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Clears the in-flight task and item immediately, then posts to the handler the switch from
	 * the progress dialog (id 3) to the info dialog (id 2) with fresh fields and the scroll reset
	 * to the top. The analytics label depends on whether the item's uri is new according to
	 * isNewPage.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo downloadResult) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler == null) {
			return;
		}
		this.handler.post(new Runnable() {
			@Override
			public final void run() {
				Audio39253.this.removeDialog(3);
				Audio39253.this.applyTrackInfo(trackInfoItem, downloadResult);
				Audio39253.this.trackInfoScrollY = 0;
				Audio39253.this.showingTrackInfo = true;
				Audio39253.this.showDialog(2);
				if (Audio39253.this.isNewPage(trackInfoItem.uri)) {
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				}
				else {
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}
	
	/**
	 * False for a null uri or for the uri stored as lastBadPage; the live-stream branch of
	 * onPrepareDialog skips the download for such a uri.
	 */
	private boolean isNewPage(final String uri) {
		return uri != null && !uri.equals(this.lastBadPage);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
					Audio39253.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
					Audio39253.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
					if (Audio39253.this.trackInfoTask != null) {
						Audio39253.this.trackInfoTask.cancel(true);
						Audio39253.this.trackInfoTask = null;
						Audio39253.this.trackInfoItem = null;
						Audio39253.this.removeDialog(3);
					}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!this.showingTrackInfo) {
				return;
			}
			if (this.trackInfoView != null) {
				final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					}
					else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text has been laid out;
							// scrolling at once would clamp against the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
								scrollView.scrollTo(0, Audio39253.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Without an item only a runnable is posted and an error event is logged. Live streams
			// whose uri is not new skip the download and go straight to an empty result; other
			// streams are queried by StreamInfoTask.
			final AudioItem trackInfoItem = this.trackInfoItem;
			if (trackInfoItem == null) {
				if (this.handler != null) {
					this.handler.post(new Audio39253$19(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			else if (trackInfoItem.type.isLiveStream()) {
				if (!this.isNewPage(trackInfoItem.uri)) {
					this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
				}
				else {
					this.trackInfoItem = trackInfoItem;
					final Audio39253$16 streamCallback = new Audio39253$16(this, trackInfoItem);
					final StreamInfoTask downloader = new StreamInfoTask(streamCallback);
					this.trackInfoTask = downloader;
					downloader.execute(new String[] { trackInfoItem.uri });
				}
			}
			else {
				// Assets are read through a file descriptor, prefixed with the playlist folder
				// when it is non-empty: folder "tracks" with uri "a.mp3" opens "tracks/a.mp3". Any
				// other item is read by FileInfoTask from its uri.
				this.trackInfoItem = trackInfoItem;
				final Audio39253$17 infoCallback = new Audio39253$17(this, trackInfoItem);
				if (trackInfoItem.isAsset()) {
					final AssetInfoTask trackInfoTask = new AssetInfoTask(infoCallback);
					this.trackInfoTask = trackInfoTask;
					try {
						String uri = trackInfoItem.uri;
						if (this.currentPlaylist != null && this.currentPlaylist.folder != null && !"".equals(this.currentPlaylist.folder)) {
							uri = this.currentPlaylist.folder + "/" + uri;
						}
						trackInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(uri) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio39253$18(this, trackInfoItem));
						}
						return;
					}
				}
				final FileInfoTask trackInfoTask2 = new FileInfoTask(infoCallback);
				this.trackInfoTask = trackInfoTask2;
				trackInfoTask2.execute(new String[] { trackInfoItem.uri });
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingType != -1) {
					if (this.pendingTrack != -1) {
						this.checkStoragePermission(this.pendingType, this.pendingTrack);
					}
				}
			}
			else {
				this.pendingType = -1;
				this.pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * ringtoneType is the sound type (1 ringtone, 2 notification, 4 alarm) for trackIndex. Checks
	 * run in order: storage mounted, playlist present, valid index, not a live stream, telephony
	 * for ringtones. Each failure shows a toast and stops. The item, the playlist folder and the
	 * type go to SetRingtoneService.
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.currentPlaylist != null) {
			AudioItem item = null;
			if (this.currentPlaylist.isValidIndex(trackIndex)) {
				item = this.currentPlaylist.getItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLiveStream()) {
				Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			// Only the ringtone needs telephony; notification and alarm sounds are allowed on
			// devices without it.
			if (!this.hasPhone() && ringtoneType == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			final Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			this.startService(intent);
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Maps sound type 1, 2 or 4 to its display name. Any other value throws
	 * IllegalArgumentException, so menu group 3 must be turned into 4 before it gets here.
	 */
	private String typeName(final int ringtoneType) {
		String string = null;
		Label_0058: {
			switch (ringtoneType) {
				default: {
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
				case 1: {
					string = this.getString(R.string.ringtone);
					break Label_0058;
				}
				case 2: {
					string = this.getString(R.string.notification_sound);
					break Label_0058;
				}
				case 4: {
					string = this.getString(R.string.alarm_sound);
					break;
				}
			}
		}
		return string;
	}
	
	/**
	 * Builds a one-line description and always wraps it in the listening_to string. A titled item
	 * becomes the title with any non-empty artist, album and year in brackets, separated by
	 * commas, followed by the uri when the item is remote. For example, title "Song", artist "A"
	 * and year "1999" on a local file give "Song (A, 1999)". An untitled item uses its uri alone,
	 * and an item with neither title nor uri, or a null item, gives the wrapper with empty text.
	 */
	private String describeItem(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String label = audioItem.title;
			Label_0139: {
				if (label == null || label.length() <= 0) {
					final String uri = audioItem.uri;
					if (uri == null || uri.length() <= 0) {
						break Label_0139;
					}
					text = audioItem.uri;
				}
				else {
					final String artist = audioItem.artist;
					final String album = audioItem.album;
					final String year = audioItem.year;
					final boolean hasArtist = artist != null && artist.length() > 0;
					final boolean hasAlbum = album != null && album.length() > 0;
					final boolean hasYear = year != null && year.length() > 0;
					if (hasArtist || hasAlbum || hasYear) {
						label += " (";
						if (hasArtist) {
							final String withArtist = label + artist;
							if (hasAlbum) {
								final String withArtistAndAlbum = withArtist + ", " + album;
								if (hasYear) {
									label = withArtistAndAlbum + ", " + year;
								}
								else {
									label = withArtistAndAlbum;
								}
							}
							else if (hasYear) {
								label = withArtist + ", " + year;
							}
							else {
								label = withArtist;
							}
						}
						else if (hasAlbum) {
							final String withAlbum = label + album;
							if (hasYear) {
								label = withAlbum + ", " + year;
							}
							else {
								label = withAlbum;
							}
						}
						else if (hasYear) {
							label += year;
						}
						label += ")";
					}
					text = label;
					if (audioItem.isRemote()) {
						String prefix;
						if (label.length() > 0) {
							prefix = label + " ";
						}
						else {
							prefix = label;
						}
						text = prefix + audioItem.uri;
					}
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}
	
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService == null) {
				return;
			}
			this.audioService.setPlaylist(this.currentPlaylist);
			this.audioService.retryCount = 0;
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", (this.currentPlaylist != null) ? this.currentPlaylist.getCurrentIndex() : 0);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			this.startService(intent);
			eventName();
			this.getString(R.string.Audio39253_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio39253");
		}
		else if (id == R.id.pause) {
			if (this.audioService == null) {
				return;
			}
			this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (this.audioService == null) {
				return;
			}
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
		else if (id == R.id.prev) {
			if (this.isCurrentPlaylistPlaying()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else {
				if (this.currentPlaylist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				this.currentPlaylist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}
		else if (id == R.id.next) {
			if (this.isCurrentPlaylistPlaying()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else {
				if (this.currentPlaylist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
					return;
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			switch (this.getRepeatMode()) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view when the menu is ready; otherwise it only sets the
	 * flag that onCreateOptionsMenu checks later.
	 */
	private void startRefresh() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the refresh action view if the menu exists and always cancels a deferred start.
	 */
	private void stopRefresh() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}
	
	/**
	 * Looks up the seek bar on every call and does nothing if the layout has none. When the
	 * service is absent or on another playlist, the bar is disabled and the times, title, play
	 * button, blinking and list are reset. Otherwise the bar is enabled and its max set to the
	 * duration; the title is taken from the service only if there is no title view yet or the
	 * status is empty or the no-track text, so an error message stays visible. The progress loop
	 * starts only while playing.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null || !this.isCurrentPlaylistPlaying()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.setPlayPauseVisible(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.hasTrack()) {
			this.seekBar.setMax(this.audioService.getDuration());
			if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			final int position = this.audioService.getPosition();
			if (position != -1) {
				this.seekBar.setProgress(position);
				this.setCurrentTime(TimeFormatter.format(position));
			}
			else {
				this.seekBar.setProgress(0);
				this.setCurrentTime("0:00");
			}
			final int duration = this.audioService.getDuration();
			if (duration != -1) {
				this.setTotalTime(TimeFormatter.format(duration));
			}
			else {
				this.setTotalTime("0:00");
			}
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
		}
		else {
			this.seekBar.setProgress(0);
		}
		// User drags seek the service only when it holds this playlist, but the elapsed label
		// follows the thumb in either case; programmatic setProgress calls pass fromUser false and
		// are ignored.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) {
			}
			
			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) {
			}
			
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			if (fromUser) {
				if (Audio39253.this.audioService != null) {
					if (Audio39253.this.isCurrentPlaylistPlaying()) {
						Audio39253.this.audioService.seekTo(progress);
					}
					Audio39253.this.setCurrentTime(TimeFormatter.format(progress));
				}
			}
			}
		});
		this.setPlayPauseVisible(this.audioService.isPlaying());
	}
	
	/**
	 * maxAgeMillis is sent as MAX_AGE_MILLISECS, for example 86400000 for one day, or 0 from a
	 * restore. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.action.LOAD", null, this, Audio39253_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39253_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	/**
	 * The save intent carries only the file name, and the playlist itself is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.action.SAVE", null, this, Audio39253_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39253_playlist.json");
		Audio39253_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		this.startService(intent);
	}
	
	/**
	 * Exactly one of the two buttons is visible: pause only when the service is playing and holds
	 * this playlist, play otherwise. Both buttons are looked up lazily if onCreate could not find
	 * them.
	 */
	private void setPlayPauseVisible(final boolean playing) {
		final boolean showPause = playing && this.isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shuffle on keeps the current drawable and uses themeColor; off and any other value reset the
	 * drawable and use accentColor, matching the colours applyThemeColors sets.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS uses the plain drawable, both
	 * tinted with themeColor; OFF and any other value use the plain drawable tinted with
	 * accentColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * One Toast is reused, so rapid taps on shuffle or repeat replace the visible text instead of
	 * queueing several messages.
	 */
	private void showToast(final String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(text);
			this.toast.show();
		}
	}
	
	/**
	 * The time and title views are looked up lazily and cached, and each setter does nothing if
	 * the view is missing.
	 */
	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	private void setTrackTitle(final String statusText) {
		// statusText is stored even when no title view exists, because onSaveInstanceState saves
		// it and several checks compare it with the no-track string.
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}
	
	/**
	 * Stops the timer and leaves the elapsed time visible; both the timer and the label must
	 * exist, otherwise the call does nothing.
	 */
	private void stopBlinking() {
		if (this.blinkTimer == null) {
			return;
		}
		if (this.currentTimeView == null) {
			return;
		}
		this.blinkTimer.stop();
		this.currentTimeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * False when the cache service is unbound or the name is empty; otherwise checks that the
	 * cache service's path for the name exists on disk.
	 */
	private boolean isFileCached(final String fileName) {
		if (this.cacheService == null) {
			return false;
		}
		if (fileName == null || fileName.length() <= 0) {
			return false;
		}
		final String path = this.cacheService.getFilePath(fileName);
		return new File(path).exists();
	}
	
	/**
	 * An absent result, or the shared empty one compared by identity, shows only the item's title.
	 * A real stream result adds the song title after a blank line and builds five lines: online or
	 * offline status (non-zero status means online), current and unique listeners, peak, maximum
	 * and bitrate. For example, title "Radio" with song "Tune" gives "Radio", a blank line, then
	 * "Tune". Artist, album and year are always cleared and the description comes from the item.
	 */
	private void applyTrackInfo(final AudioItem audioItem, final ShoutcastInfo downloadResult) {
		if (downloadResult == null || downloadResult == ShoutcastInfo.empty()) {
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		}
		else {
			final String property = System.getProperty("line.separator");
			if (downloadResult.getSongTitle().length() > 0) {
				this.trackInfoTitle = audioItem.title + property + property + downloadResult.getSongTitle();
			}
			else {
				this.trackInfoTitle = audioItem.title;
			}
			this.trackInfoShoutcast = this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)) + property + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners)) + property + this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners)) + property + this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Also looks up the seek bar if onStop or the layout left the field null, then zeroes the bar
	 * and the elapsed label.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}
	
	/**
	 * Does nothing if the timer is missing.
	 */
	private void startBlinking() {
		if (this.blinkTimer == null) {
			return;
		}
		this.blinkTimer.start();
	}
	
	// Hands the playlist to the service, keeping the track the service is currently on.
	private void mergePlaylist(final Playlist playlist) {
		if (this.audioService == null || playlist == null) {
			return;
		}
		// With a service playlist present, Playlist.sync runs first. If the service's list does
		// not match currentPlaylist and has a different identity from the new playlist, the
		// service is left untouched. For the same identity, the new playlist takes the service's
		// current index, or, when that index no longer points at the service's current item, the
		// position of that item found by item and then by uri; an invalid result leaves the index
		// as it was. For example, if the service's item now sits at position 6 of the new list,
		// index 6 is set.
		final Playlist servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.sync();
			if (!servicePlaylist.matches(this.currentPlaylist)) {
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						index = playlist.indexOf(currentItem);
						if (index == -1) {
							index = playlist.indexOfUri(currentItem.uri);
						}
					}
					else {
						index = -1;
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			// The service's playback state is copied so the adopted playlist reports what is
			// actually playing.
			playlist.playbackState = this.audioService.getState();
		}
		this.audioService.setPlaylist(playlist);
		this.audioService.retryCount = 0;
	}
	
	/**
	 * Repaints both indicators from the stored modes, not from the playlist fields.
	 */
	private void applyModes() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, merge it into the service and refresh the list and icons.
     * NOT_LOADED falls back to a fresh expansion. ERROR reads a status extra, and only
     * ERROR_EXPANDING stops the refresh progress. SAVED and any other action are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service gets the new list only
                // if it holds no playlist or the one this screen showed, so another screen's
                // playback is not taken over.
                boolean updateService = true;
                if (Audio39253.this.audioService == null || (Audio39253.this.audioService.getPlaylist() != null && !Audio39253.this.audioService.getPlaylist().isSamePlaylist(Audio39253.this.currentPlaylist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio39253.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio39253.this.getShuffleMode();
                final Playlist loaded = Audio39253_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio39253.this.currentPlaylist = loaded;
                    Audio39253.this.currentPlaylist.repeatMode = repeatMode;
                    Audio39253.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio39253.this.mergePlaylist(Audio39253.this.currentPlaylist);
                    Audio39253.this.updatePlaylistView();
                    Audio39253.this.applyModes();
                    // A loaded playlist is written back to the file straight away; an expanded one
                    // was already saved by the manager, as requested by SAVE_AFTER_EXPANDING.
                    Audio39253.this.savePlaylistToFile();
                    if (updateService) {
                        Audio39253.this.audioService.setPlaylist(Audio39253.this.currentPlaylist);
                        Audio39253.this.audioService.retryCount = 0;
                    }
                    Audio39253.this.updateControls();
                    if (Audio39253.this.audioService != null && Audio39253.this.isCurrentPlaylistPlaying() && Audio39253.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio39253.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio39253.this.expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService2 = true;
                if (Audio39253.this.audioService == null || (Audio39253.this.audioService.getPlaylist() != null && !Audio39253.this.audioService.getPlaylist().isSamePlaylist(Audio39253.this.currentPlaylist))) {
                    updateService2 = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio39253.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio39253.this.getShuffleMode();
                final Playlist expanded = Audio39253_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio39253.this.currentPlaylist = expanded;
                    Audio39253.this.currentPlaylist.repeatMode = repeatMode2;
                    Audio39253.this.currentPlaylist.shuffleMode = shuffleMode2;
                    Audio39253.this.mergePlaylist(Audio39253.this.currentPlaylist);
                    Audio39253.this.updatePlaylistView();
                    Audio39253.this.applyModes();
                    if (updateService2) {
                        Audio39253.this.audioService.setPlaylist(Audio39253.this.currentPlaylist);
                        Audio39253.this.audioService.retryCount = 0;
                    }
                }
                // The progress stops even when the manager returned no playlist.
                Audio39253.this.stopRefresh();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) || !"com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.broadcast.ERROR".equals(action)) {
                return;
            }
            final String stringExtra = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
            if (stringExtra == null) {
                return;
            }
            // valueOf throws on a status name the enum does not define.
            switch (PlaylistStatus.valueOf(stringExtra)) {
                case ERROR_SAVING: {
                    return;
                }
                case ERROR_LOADING: {
                    return;
                }
                case ERROR_EXPANDING: {
                    Audio39253.this.stopRefresh();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Keeps the controls in step with the service. Every broadcast is ignored unless the service
     * holds this screen's playlist. STATE_CHANGED redraws the buttons, blinking and list for the
     * new state, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio39253.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                // Preparing already shows the pause button and zeroes the progress; Stopped blanks
                // the title unless it already shows no-track; Playing runs a full updateControls;
                // Paused shows play and blinks the elapsed time.
                switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (Audio39253.this.audioService != null) {
							Audio39253.this.setTrackTitle(Audio39253.this.audioService.getNowPlayingText());
						}
						Audio39253.this.setPlayPauseVisible(true);
						Audio39253.this.stopBlinking();
						if (Audio39253.this.seekBar != null) {
							Audio39253.this.seekBar.setProgress(0);
						}
						Audio39253.this.setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						Audio39253.this.resetProgress();
						Audio39253.this.setPlayPauseVisible(false);
						Audio39253.this.stopBlinking();
						if (Audio39253.this.statusText != null && !Audio39253.this.statusText.equals(Audio39253.this.getString(R.string.no_track))) {
							Audio39253.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Audio39253.this.updateControls();
						Audio39253.this.setPlayPauseVisible(true);
						Audio39253.this.stopBlinking();
						break;
					}
					case Paused: {
						Audio39253.this.setPlayPauseVisible(false);
						Audio39253.this.startBlinking();
						break;
					}
					default: {
						break;
					}
				}
                final RecyclerView.Adapter adapter = Audio39253.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio39253.this.seekBar != null) {
                    // The position extra defaults to 0 when absent; it is applied only while a
                    // seek bar is cached, which onStop clears.
                    final int intExtra = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    Audio39253.this.seekBar.setProgress(intExtra);
                    Audio39253.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            String source;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text shows the no-track string. Non-empty text is blanked while
                // the service is stopped and the title already shows something other than
                // no-track, matching how the Stopped state clears the title.
                source = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if (source != null) {
                    if (source.length() != 0) {
                        if (Audio39253.this.audioService != null) {
                            if (Audio39253.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio39253.this.statusText != null && !Audio39253.this.statusText.equals(Audio39253.this.getString(R.string.no_track))) {
                                source = "";
                            }
                        }
                        Audio39253.this.setTrackTitle(source);
                        return;
                    }
                }
                source = Audio39253.this.getString(R.string.no_track);
                Audio39253.this.setTrackTitle(source);
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                source = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (source != null) {
                    Audio39253.this.setTrackTitle(source);
                }
            }
        }
    }
    
    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * current track off the main thread, then redraws the list on the main thread if any record
     * changed. It reads its activity's playlist and services directly, so activity must be set
     * before execution.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio39253 activity;
        
        @Override
        protected final void onPostExecute(final Boolean result) {
            // Skips the redraw after cancellation or when nothing changed.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        // Brings the cache states of the playlist items in line with the cached files and the player.
        @Override
        protected final Boolean doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service is on another playlist, comparing items against the empty
                    // item means no row counts as current.
                    final boolean samePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.currentPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (this.activity.cacheService.isTracked(uri)) {
                            final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A record marked cached loses the mark when caching is off or its
                            // file is gone. A downloaded record without the mark gains it if the
                            // file exists, or goes back to NONE otherwise; both cases count as a
                            // change.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && this.activity.isFileCached(cacheItem.fileName))) {
                                    this.activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.activity.isFileCached(cacheItem.fileName)) {
                                    this.activity.cacheService.setFlag(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items that are downloadable and not
                            // live streams are downloaded. Otherwise a record still showing
                            // PLAYING or STREAMING is set to STOPPED unless it is the current
                            // track of this playlist.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped. This
                        // step runs even for items the cache does not track.
                        if (samePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a bound playback service only the cached flags are reconciled;
                    // playback states are left as they are.
                    final int count2 = this.activity.currentPlaylist.size();
                    for (int i = 0; i < count2 && !this.isCancelled(); ++i) {
                        final AudioItem item2 = this.activity.currentPlaylist.getItem(i);
                        if (item2 == null) {
                            continue;
                        }
                        final String uri2 = item2.uri;
                        if (this.activity.cacheService.isTracked(uri2)) {
                            final CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(uri2);
                            if (cacheItem2.cached) {
                                if (cacheEnabled && this.activity.isFileCached(cacheItem2.fileName)) {
                                    continue;
                                }
                                this.activity.cacheService.setFlag(uri2, false);
                            }
                            else {
                                if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && this.activity.isFileCached(cacheItem2.fileName)) {
                                    this.activity.cacheService.setFlag(uri2, true);
                                }
                                else {
                                    this.activity.cacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (this.activity.currentPlaylist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
    }

}
