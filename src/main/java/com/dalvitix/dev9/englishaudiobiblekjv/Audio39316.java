/*
 * Shows one fixed audio playlist in a RecyclerView above a control bar and drives playback through
 * a bound AudioService rather than playing audio itself. The playlist is either built at once from
 * resource arrays or, when it can be expanded, loaded, expanded and saved by
 * Audio39316_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so the two calls must stay paired. Service state changes reach
 * AudioServiceReceiver, and updateControls rebuilds the seek bar, times, title and play/pause
 * buttons from the service. Shuffle and repeat modes persist in a shared preferences file. Row
 * context menus open a track info dialog, share text, set a track as a system sound after
 * permission steps, or send download commands to the cache service.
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
 * The activity is its own click listener for the control bar buttons and its own callback target
 * for row taps and row context menus from PlaylistAdapter.
 */
public class Audio39316 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of the activity shares one helper; isHelperEnabled asks it with
	 * the key "none".
	 */
	private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();
	private int controlsBackgroundColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state, and updateControls and the
	 * receivers compare it with the no_track string to decide whether to overwrite or blank the
	 * title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by the cacheConnection callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Most cache actions in onContextItemSelected fall back
	 * to starting AudioCacheService with an intent when this is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Audio39316.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a background pass never outlives the visible activity.
	 */
	private Audio39316.CacheSyncTask refreshTask;
	/**
	 * Inflated each time dialog 2 is created. onPrepareDialog fills it in, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track info fields below hold the contents of dialog 2. They are saved and restored
	 * across recreation so that onPrepareDialog can refill the dialog without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Non-null means the progress dialog 3 is pending. It is
	 * parcelled into instance state, and onCreate treats its presence like an open info dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup returned null or the empty result. isNewHtml
	 * compares against it, so a repeat request for that URI gets an empty result straight away.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need the playlist manager. It decides whether onStop saves,
	 * onRestart reloads, and the refresh menu item appears.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are available, and the
	 * flag is then cleared. onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null before the options menu is created or when the refresh action was removed.
	 * showRefreshProgress then sets startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Asks onCreateOptionsMenu to show the refresh progress once the menu exists. It survives
	 * recreation through instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it whenever the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. It is cleared by the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It may be replaced by the service's own instance when both
	 * represent the same playlist, so that index and state match.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader activeTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ListNames.getName when share text falls back to a list name. It starts at -1.
	 */
	int selectedIndex = -1;
	/**
	 * A ringtone request parked while the permission dialogs or the settings screen are open; -1
	 * means none. Kinds are 1 ringtone, 2 notification, 3 alarm, and the kind doubles as the
	 * permission request code.
	 */
	private int pendingKind = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType;
	/**
	 * One toast is reused, so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private Toast statusToast;
	/**
	 * Both colours are overwritten by applyColors once a toolbar theme is found. The secondary
	 * colour tints the shuffle and repeat icons when they are off.
	 */
	private int accentColor;
	private int secondaryColor;
	/**
	 * serviceBinding guards onStart from binding again while a connection is still pending. onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * These four flags gate the context menu entries. The constructor turns the three sound
	 * options off and sharing on.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Flipped on each blink tick. The tick uses it to show or hide the current time.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity. The dialog
	 * work from the info lookups is posted through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation read at creation.
	 */
	private int lastRotation;
	/**
	 * Track index from the "AutoPlayTrack" intent extra. It is played once the service connects or
	 * the adapter is refreshed, then reset to -1.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Started when playback of this playlist is paused and stopped by startBlink. It makes the
	 * current time blink.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Refreshes the seek bar and current time, and reposts itself every second while the service
	 * is playing.
	 */
	private Runnable progressUpdater;

	/**
	 * Sets defaults and builds the service connections and runnables as fields, so they exist
	 * before onStart binds.
	 */
	public Audio39316() {
		this.playerType = PlayerType.STREAM;
		this.statusToast = null;
		this.accentColor = -536870913;
		this.secondaryColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneEnabled = false;
		this.notificationSoundEnabled = false;
		this.alarmSoundEnabled = false;
		this.shareEnabled = true;
		this.shareMenuEnabled = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.lastRotation = -1;
		this.autoPlayTrack = -1;
		// On connect, the connection adopts the service, refreshes the controls, reconciles
		// playlists and then starts any pending autoplay. The order matters: playTrack needs
		// audioService and the reconciled playlist.
		this.audioConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder carries a reference whose get() may yield null, which is why every
				// later step checks audioService.
				Audio39316.this.audioService =
						(AudioService)((ServiceBinder) service).serviceRef.get();
				Audio39316.this.serviceBound = true;
				// Runs before the playlist hand-over, so the controls first reflect whatever the
				// service was already doing.
				Audio39316.this.updateControls();
				afterControlsUpdate();
				// Resumes the blinking time when the service is paused on this same playlist.
				if (Audio39316.this.audioService != null) {
					if (Audio39316.this.isCurrentPlaylistPlaying()) {
						if (Audio39316.this.audioService.getState()
								== AudioService.PlaybackState.Paused) {
							if (Audio39316.this.blinkTimer != null) {
								Audio39316.this.blinkTimer.start();
							}
						}
					}
				}

				// Reconciles the two playlists. If the service already holds a non-empty copy of
				// the same playlist, that instance is adopted so the current track and state
				// match. If the service holds nothing, it is given ours. A different non-empty
				// playlist is left playing.
				if (Audio39316.this.playlist != null && Audio39316.this.audioService != null) {
					Playlist playlist = Audio39316.this.audioService.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						// Adopting the service's object means later shuffle and index changes
						// affect both sides at once.
						if (Audio39316.this.playlist.isSamePlaylist(playlist)) {
							Audio39316.this.playlist = playlist;
							Audio39316.this.audioService.retryCount = 0;
							// refreshCacheStatus returns false, so this turns auto-resume off.
							Audio39316.this.audioService.setAutoResume(refreshCacheStatus());
							refreshCacheStatus();
							PlaylistAdapter adapter =
									(PlaylistAdapter) Audio39316.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					} else {
						// An empty or missing service playlist is replaced by the activity's list,
						// ready for playTrack.
						Audio39316.this.audioService.setPlaylist(Audio39316.this.playlist);
						Audio39316.this.audioService.retryCount = 0;
						Audio39316.this.audioService.setAutoResume(refreshCacheStatus());
					}

					refreshCacheStatus();
					// An explicit track from the launching intent wins over autoPlayFirst, and
					// both requests are consumed so they run once.
					if (Audio39316.this.autoPlayTrack >= 0) {
						Audio39316.this.playTrack(Audio39316.this.autoPlayTrack);
						Audio39316.this.autoPlayTrack = -1;
						Audio39316.this.autoPlayFirst = false;
					} else if (Audio39316.this.autoPlayFirst) {
						Audio39316.this.playTrack(0);
						Audio39316.this.autoPlayFirst = false;
					}
				}

				// Icons follow the persisted modes, not the service's, since getShuffleMode and
				// getRepeatMode read preferences first.
				Audio39316.this.updateShuffleIcon(Audio39316.this.getShuffleMode());
				Audio39316.this.updateRepeatIcon(Audio39316.this.getRepeatMode());
			}

			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			public final void onServiceDisconnected(ComponentName name) {
				Audio39316.this.serviceBound = false;
			}
		};
		// On connect, the cache service is pointed at the shared "audio_cache.dat" file and then
		// asked to merge and delete the activity-specific file, in that order.
		this.cacheConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName name, IBinder service) {
				Audio39316.this.audioCacheService =
						(AudioCacheService)((ServiceBinder) service).serviceRef.get();
				Audio39316.this.cacheBound = true;
				// changeFile runs before mergeAndDelete, so the merge happens after the shared
				// file is selected.
				Audio39316.this.audioCacheService.changeFile("audio_cache.dat");
				Audio39316.this.audioCacheService.mergeAndDelete("Audio39316_cache.dat");
				refreshCacheStatus();
			}

			// Dropping activeTask here means no task object is kept once the service is gone.
			public final void onServiceDisconnected(ComponentName name) {
				Audio39316.this.cacheBound = false;
				Audio39316.this.activeTask = null;
				refreshCacheStatus();
			}
		};
		// Each tick toggles the current time view. With blinkVisible starting false, the first
		// tick hides the time, the second shows it, and so on.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			public final void run() {
				if (Audio39316.this.currentTimeView != null) {
					// The flag is read before it is flipped, so it names the state to apply on
					// this tick.
					if (Audio39316.this.blinkVisible) {
						Audio39316.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio39316.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					// Skipped when the view has not been looked up yet, so the phase is unchanged
					// until a view exists.
					Audio39316.this.blinkVisible = !Audio39316.this.blinkVisible;
				}

			}
		});
		// Polls the service once per second while it plays. A position of -1 means none is
		// available, shown as "0:00".
		this.progressUpdater = new Runnable() {
			public final void run() {
				if (Audio39316.this.audioService != null) {
					if (Audio39316.this.seekBar != null) {
						// Reads the live position rather than waiting for a POSITION_CHANGED
						// broadcast.
						int currentPosition = Audio39316.this.audioService.getPosition();
						// The -1 branch still passes -1 to the seek bar but writes "0:00" instead
						// of formatting it.
						if (currentPosition != -1) {
							Audio39316.this.seekBar.setProgress(currentPosition);
							Audio39316.this.setCurrentTime(TimeFormatter.format(currentPosition));
						} else {
							Audio39316.this.seekBar.setProgress(currentPosition);
							Audio39316.this.setCurrentTime("0:00");
						}

						// Reposts only while playing, so the loop stops on pause or stop.
						// updateControls schedules it again on the Playing state.
						if (Audio39316.this.audioService.isPlaying()) {
							Audio39316.this.seekBar.postDelayed(Audio39316.this.progressUpdater,
									1000L);
						}

					} else {
						afterControlsUpdate();
					}
				}

			}
		};
	}

	/**
	 * The "none" key is passed to the shared helper.
	 */
	@Override
	protected final boolean isHelperEnabled() {
		return appHelper.isEnabled(this, "none");
	}

	/**
	 * The list of activity classes comes from a string array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio39316_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the control bar and list, restores saved state, then obtains the playlist: directly
	 * from resources, from the manager, or by waiting for a load that is already running.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Audio39316_activity_title);
		boolean bVal = false;
		// The control bar is inflated from a stub. If inflation yields nothing, the stub is hidden
		// so it takes no space.
		ViewStub stub =
				(ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached only if not already set. Each lookup is null-checked because the
		// control layout may leave a button out.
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

		ImageButton prevButton =
				(ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton =
				(ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton =
				(ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton =
				(ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize lets RecyclerView skip relayout of its own size when the adapter's
		// contents change.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Restores the dialog and progress state written in onSaveInstanceState; keys must match
		// exactly. bVal ends true when an info dialog was open or a lookup was pending.
		if (savedInstanceState != null) {
			bVal = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = bVal;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts like an open dialog for the playlist age chosen below.
			if (this.trackInfoItem != null) {
				bVal = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is shown at once, before the service reconnects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The intent's autoplay request is read only on a fresh start, so a rotation does not
		// replay the track.
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first track is off for this screen; only an explicit AutoPlayTrack
		// triggers playback.
		this.autoPlayFirst = false;

		// When the manager is not already loading or expanding, this activity starts the work.
		// Otherwise it waits for the manager's broadcast rather than starting a second job.
		if (!Audio39316_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39316_track_types,
					R.array.Audio39316_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours. A max age of 0 is passed instead when restoring with a
				// track info dialog open or pending.
				long max = !this.showingTrackInfo && !bVal ? 86400000L : 0L;
				this.loadPlaylist(max);
			} else {
				// A non-expandable playlist is built in place from four parallel resource arrays
				// and shown at once, with the persisted shuffle and repeat modes.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39316/playlist_341749_214224_39316";
				// The files, titles, descriptions and types arrays are read together, index by
				// index.
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39316_track_files, R.array.Audio39316_track_titles, R.array.Audio39316_track_descriptions, R.array.Audio39316_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshAdapter();
			}
		} else {
			// Expandability is worked out again only on a fresh create; after recreation the saved
			// flags are already restored.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio39316_track_types, R.array.Audio39316_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Shows the refresh spinner, or defers it until the menu exists, when an expansion is
			// already running.
			if (Audio39316_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// The volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads the banner into contentAdLayout; refreshAds repeats this.
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The display rotation is sampled once here.
		WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's primary colour as the accent.
		applyColors(-1);
	}

	/**
	 * Tints the control bar. -1 means take the toolbar theme's primary colour, and the secondary
	 * colour is derived from the accent. Play, pause, prev, next, title and times get the accent;
	 * shuffle and repeat get the secondary colour. With -1 and no toolbar theme, the previous
	 * accent stays.
	 */
	private void applyColors(int primaryColor) {
		int attr;
		// Only the -1 sentinel reads the theme; any other value is used as the colour itself.
		if (primaryColor == -1) {
			attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			this.accentColor = primaryColor;
		}

		// The secondary colour falls back to the accent when no toolbar theme attribute exists.
		this.secondaryColor = this.accentColor;
		attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), this.accentColor);
		}

		// Every tint target is looked up and null-checked, because the control layout may lack it.
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) this.findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.accentColor);
		}

		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators take the secondary colour here; updateShuffleIcon and
		// updateRepeatIcon switch them to the accent when the mode is on.
		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}

	}

	@Override
	protected final void applyColors(int primaryColor, int primaryDark) {
		// -1 leaves the background as it is.
		if (primaryColor != -1) {
			this.controlsBackgroundColor = primaryColor;
			LinearLayout controlsLayout =
					(LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
			}
		}

		// primaryDark may itself be -1, which makes the tint method fall back to the theme.
		this.applyColors(primaryDark);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the service and registers the three local receivers. Each step is guarded so a second
	 * onStart before onStop does nothing twice.
	 */
	protected void onStart() {
		super.onStart();
		// The player type is read fresh on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already binding; the connection callback sets
		// serviceBound.
		if (!this.serviceBound) {
			if (!this.serviceBinding) {
				this.serviceBinding = true;
				Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
						null, this, AudioService.class);
				serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE",
						0);
				// Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
				// running.
				this.bindService(serviceIntent, this.audioConnection, 1);
			}
		}

		IntentFilter filter;
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls it, keeping registration balanced.
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Listens for the ringtone service's success and error broadcasts.
		if (this.setRingtoneReceiver == null) {
			filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		// Listens for the manager's loaded, not-loaded, saved, expanded and error results for this
		// activity's playlist.
		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls before the service connects, which shows the "no track" state
		// until then.
		this.updateControls();
	}

	/**
	 * On return to a stopped activity, an expandable playlist is refreshed from the manager's
	 * current status. EXPANDED expands again, SAVED reloads with a 24-hour max age, and other
	 * statuses are left alone.
	 */
	protected void onRestart() {
		super.onRestart();
		// Non-expandable playlists are fully built in onCreate and need nothing here.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Audio39316_PlaylistManager.getStatus(this);
			// The status is read from the manager, not from this activity's fields.
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	protected void onResume() {
		super.onResume();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and track index so refreshAdapter can restore them on the
	 * next create.
	 */
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the saved position is the last one the user saw.
		this.savePosition();
		this.retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Tears down what onStart set up, in reverse, after saving the playlist if the manager is not
	 * busy with it.
	 */
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, so two jobs never write the same
		// playlist file at once.
		if (this.playlistExpandable) {
			if (!Audio39316_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}

		// cancel(true) may interrupt the background pass; the field is nulled so a finished task
		// is not kept.
		if (this.refreshTask != null) {
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}

		// Unbinding only when bound; serviceBinding is also cleared so the next onStart binds
		// afresh.
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping the cached views makes updateControls look them up again; a null trackTitleView
		// also makes it rewrite the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;
		// Collapses the refresh spinner, which cannot be touched once the activity is stopped.
		this.hideRefreshProgress();
	}

	/**
	 * Cancels any info lookup and drops the service reference before the base class tears down, so
	 * late callbacks find nothing to act on.
	 */
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		// Stops the blink timer so its runnable no longer fires after destruction.
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Records that a non-configuration instance is being retained; onPause clears it.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; keys must match exactly, including "LastBad7Html"
	 * and "GettingTrackInfo".
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending item is parcelled so that onCreate can count the lookup as pending.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is taken live from the dialog only while it is showing. Otherwise the
		// key is absent and onCreate's getInt default of 0 applies.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// The dialog's text fields are saved even when no dialog is open; null values simply come
		// back as null.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A shell playlist carrying
	 * the path and persisted modes is handed over first, and the result comes back as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio39316_PlaylistManager.class);
		// The shell has no tracks; the manager fills it from the resource ids in the intent.
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39316/playlist_341749_214224_39316";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		// The shell is placed on the manager before startService, so it is already set when the
		// EXPAND intent is sent.
		Audio39316_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39316_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39316_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39316_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39316_track_types);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
				"Audio39316_playlist.json");
		// Asks the manager to write the expanded list to the JSON file afterwards; the EXPANDED
		// handler therefore does not save again.
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// Progress is shown right after sending; hideRefreshProgress runs on PLAYLIST_EXPANDED or
		// on an ERROR_EXPANDING status.
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll position, then serves a
	 * pending autoplay request if the service is idle enough.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist, which keeps the
		// RecyclerView's adapter instance stable.
		if (this.recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter =
					new PlaylistAdapter(this, this, this,
							this.playlist, R.layout.audio_list_row_audio39316);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapterx =
					(PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapterx != null) {
				adapterx.setPlaylist(this.playlist);
			}
		}

		// listIndex comes from savePosition; it is absent on the first run and defaults to 0.
		SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int currentIndex = sharedPreferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(currentIndex);
			}
		}

		// Autoplay waits until both the playlist and the service exist; whichever arrives later
		// triggers it.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Precedence is stopped OR (paused AND other playlist). A service paused on this
				// same playlist is not restarted; a stopped service always is.
				if (this.audioService.isStopped()
						|| this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				// The request is consumed even when playback was not started, so it never fires
				// later.
				this.autoPlayTrack = -1;
			} else {
				// Without autoPlayFirst there is nothing more to do, and the flag is already
				// false.
				if (!this.autoPlayFirst) {
					return;
				}

				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			this.autoPlayFirst = false;
		}

	}


	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as -1 for a row no longer bound, are ignored.
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		String eventCat = buildEventName();
		String eventAction = this.getString(R.string.Audio39316_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39316");
	}

	/**
	 * Selects the index, looks up the item through the adapter, hands the playlist to the service
	 * and sends a play command for that index.
	 */
	private void playTrack(int index) {
		// The cursor moves even if the service is missing, so the list's current track updates
		// anyway.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The index is resolved through the adapter, so it must be an adapter position.
		PlaylistAdapter adapter =
				(PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		// Nothing is sent without both an item and the service.
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoResume(false);
			// The play action name comes from the service, so the intent matches whatever command
			// it expects.
			Intent intent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
					index);
			// Sending the command with startService starts the service, not only binds it.
			this.startService(intent);
			// Clearing the cached title view makes the next updateControls rewrite the title from
			// the new track.
			this.trackTitleView = null;
			// If not yet bound, the same intent is used to bind; onServiceConnected then updates
			// the controls.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, 1);
			} else {
				this.updateControls();
			}
		}

	}

	/**
	 * A named preferences file. Unlike getPreferences, it does not depend on the activity class,
	 * and it holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences(
				"com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
	 * mode name under REPEAT_MODE and optionally shows a toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = this.getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor =
					sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode sees the new value right away.
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showMessage(toastText);
		}

	}

	/**
	 * Applies a shuffle mode to both playlists, updates the icon and persists the name under
	 * PLAYLIST_MODE. Turning shuffle on reshuffles the local list.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		// The service may hold a different Playlist object than the activity.
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		// The service's list is reshuffled only when hasSameOrder returns false for the activity's
		// list, or when the activity has no list.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					// When the service holds the very object already reshuffled above, this check
					// keeps it from being shuffled a second time.
					if (!servicePlaylist.hasSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(shuffleMode);
		SharedPreferences sharedPreferences = this.getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor =
					sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showMessage(toastText);
		}

	}

	/**
	 * Reads the persisted repeat mode, defaulting to OFF. The playlist and service fallbacks apply
	 * only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = this.getAudioPreferences();
		if (sharedPreferences != null) {
			String repeatModeString = sharedPreferences.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		// Reached only when getAudioPreferences returned null; the playlist wins over the service.
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = this.getAudioPreferences();
		if (sharedPreferences != null) {
			String shuffleModeString = sharedPreferences.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, the playback state and the current track in this
	 * activity's own preferences.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}

			SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor prefsEditor =
						sharedPreferences.edit();
				if (prefsEditor != null) {
					// listIndex is what refreshAdapter scrolls back to.
					prefsEditor.putInt("listIndex", firstVisibleIndex);
					if (this.playlist != null) {
						prefsEditor.putString("playerState",
								this.playlist.playbackState.name());
						prefsEditor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}

		}
	}

	/**
	 * Inflates the list menu, then keeps or removes the share and refresh items from the flags.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem menuItemShare;
		// Share is forced into the action bar with its own icon.
		if (this.shareMenuEnabled) {
			menuItemShare =
					menu.findItem(R.id.share);
			if (menuItemShare != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				menuItemShare.setShowAsAction(2);
				if (menuItemShare != null) {
					menuItemShare.setShowAsAction(2);
					menuItemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A progress request deferred by
		// showRefreshProgress is honoured now that the item exists.
		if (this.needRefreshAction) {
			this.refreshMenuItem =
					menu.findItem(R.id.refresh);
			// startProgressWhenReady is set when progress was requested before the menu existed.
			if (this.startProgressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Checks the radio item matching the persisted modes each time the menu opens, so it reflects
	 * toggles made from the control bar.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleParentMenuItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleParentMenuItem != null) {
			SubMenu shuffleMenu = shuffleParentMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = shuffleMenu.findItem(resId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatParentMenuItem =
				menu.findItem(R.id.repeat_mode);
		if (repeatParentMenuItem != null) {
			SubMenu repeatMenu = repeatParentMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int resId = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS map to their items; every other mode leaves
				// repeat_mode_off checked.
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatMenuItem = repeatMenu.findItem(resId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles list actions; anything not marked handled is also passed to the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.savePosition();
				this.expandPlaylist();
				String eventCat = buildEventName();
				String eventAction = this.getString(R.string.Audio39316_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39316");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			default:
				break;
			// The shuffle cases leave handled false, so the item is then passed to super as well.
			case R.id.shuffle_mode_on:
				this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat items act only when a playlist exists; otherwise the base class gets
			// them.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Builds share text from the service's now-playing text plus the stream URI for remote
			// items. It falls back to the local current item, then to the list name.
			case R.id.share:
				String message = "";
				// The service's text is used only when it is non-empty and not the no_track
				// placeholder.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String fileName = this.audioService.getNowPlayingText();
					if (fileName != null && fileName.length() > 0
							&& !fileName.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to, fileName);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					// Remote items append their URI, separated by a space only if text already
					// exists.
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// Used when no service track exists but the local playlist has a current
					// index.
					message = this.getNowPlayingText(this.playlist.getCurrentItem());
				}
				// Still empty: falls back to "listening to" plus the list name.
				if (message.length() == 0) {
					message = this.getString(R.string.listening_to,
							ListNames.getName(this, this.selectedIndex));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				this.startActivity(intent);
				handled = true;
				break;
			// Stop is sent as a service command; it is marked handled even without a service.
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
		}

		// Only unhandled items reach the base class.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * True when the bound service holds the same playlist as this activity, whether or not it is
	 * playing at the moment.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Invalid indices get no menu entries at all.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 is the track info action.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio.
			if (this.ringtoneEnabled && this.isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Dispatches on the menu group; the item id is the row index set when the menu was built.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// A -1 item id is not one of these entries and goes to the base class.
		int index = item.getItemId();
		// Groups 1 to 3 share one flow: first the write-settings check, then the storage
		// permission, then setAsRingtone.
		if (index != -1) {
			switch (item.getGroupId()) {
				// Without the system-settings write permission the user is sent to the settings
				// screen first; onActivityResult resumes with the storage step.
				case 1:
					if (this.ringtoneEnabled) {
						if (!this.canWriteSettings()) {
							this.requestWriteSettings(1, index);
						} else {
							this.checkStoragePermission(1, index);
						}
					}
					break;
				case 2:
					if (this.notificationSoundEnabled) {
						if (!this.canWriteSettings()) {
							this.requestWriteSettings(2, index);
						} else {
							this.checkStoragePermission(2, index);
						}
					}
					break;
				case 3:
					if (this.alarmSoundEnabled) {
						if (!this.canWriteSettings()) {
							this.requestWriteSettings(3, index);
						} else {
							this.checkStoragePermission(3, index);
						}
					}
					break;
				// Share for a chosen row uses that row's formatted text rather than the current
				// track's.
				case 4:
					if (this.shareEnabled) {
						String message = "";
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								message = this.getNowPlayingText(audioItem);
								if (message.length() == 0) {
									message = this.getString(R.string.listening_to,
											ListNames.getName(this, this.selectedIndex));
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
				// Info: the item is parked in trackInfoItem and dialog 3 is shown; onPrepareDialog
				// starts the lookup.
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							this.trackInfoItem = audioItem;
							// The progress dialog's prepare step reads trackInfoItem, so it must
							// be set before showDialog.
							this.showDialog(3);
						}
					}
					break;
				// Download then play: a play command for this track is wrapped in a PendingIntent
				// and handed to the cache service, which can fire it after the download.
				case 11:
					String eventCat;
					String eventAction;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// one does not replace another with the same intent.
							int pendingIntentId = IdGenerator.next();

							PendingIntent enqueuePendingIntent = null;
							Playlist playlist = this.playlist;
							String fileName = audioItem.title;
							// The play intent also carries the playlist id and the manager prefix,
							// so the service can reload the list itself.
							Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
							}

							serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39316_PlaylistManager.getActionPrefix());
							if (fileName != null && !fileName.isEmpty()) {
								serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", fileName);
							}

							// A separate pending load intent lets the service ask the manager to
							// load the saved JSON playlist.
							Intent loadIntent = Audio39316_PlaylistManager.createLoadIntent(this, "Audio39316_playlist.json");
							// Flags 0: a new PendingIntent is created for the new request code.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							// This wrapped play command becomes the autoplay action for the
							// download.
							enqueuePendingIntent = PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);
							if (enqueuePendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							} else {
								// With a bound cache service the download starts directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
								// PendingIntent.
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(audioItem.uri, false, true, enqueuePendingIntent);
								} else {
									Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
									intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", enqueuePendingIntent);
									this.startService(intent);
								}

								eventCat = buildEventName();
								eventAction = this.getString(R.string.Audio39316_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio39316");
							}
						}
					}
					break;
				// Download only: same routing as above, but no autoplay.
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				// Cancel needs the bound cache service; there is no intent fallback.
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the row, like a tap.
				case 14:
					this.playTrack(index);
					eventCat = buildEventName();
					eventAction = this.getString(R.string.Audio39316_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39316");
					break;
				case 15:
					this.playTrack(index);
					eventCat = buildEventName();
					eventAction = this.getString(R.string.Audio39316_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39316");
					break;
				// Pause is sent only when the row is the current track of the playlist the service
				// holds.
				case 16:
					if (this.audioService != null && this.playlist != null) {
						// jump is true only when the service holds this playlist and this row is
						// its current index.
						boolean jump = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(index);
						if (jump) {
							this.audioService.retryCount = 0;
							this.audioService.setAutoResume(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean jump = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(index);
						if (jump) {
							this.audioService.retryCount = 0;
							this.audioService.setAutoResume(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				// Restart: the current track seeks to 0, and the cache's saved progress for the
				// URI resets to 0 when the cache service is bound.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean foundItem = false;
						boolean jump = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(index);
						if (jump) {
							this.audioService.retryCount = 0;
							this.audioService.setAutoResume(false);
							// Seeking needs no command intent; the bound service is called
							// directly.
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
							}

							foundItem = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
							foundItem = true;
						}

						// Rows are redrawn so the cleared progress shows.
						if (foundItem) {
							RecyclerView.Adapter adapter =
									this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}
						}
					}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Parks the request, then asks for storage write permission with a rationale dialog if needed.
	 * If already granted, it runs setAsRingtone at once.
	 */
	private void checkStoragePermission(int kind, int index) {
		this.pendingKind = kind;
		this.pendingTrackIndex = index;
		// WRITE_EXTERNAL_STORAGE is needed by the sound-setting step.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			// After a prior denial the rationale is shown first; OK requests the permission and
			// Cancel drops the parked request.
			if (shouldShowRationale) {
				this.showMessageDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio39316.this.pendingKind = -1;
								Audio39316.this.pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The kind is the request code, so onRequestPermissionsResult can
								// tell the three sound types apart.
								ActivityCompat.requestPermissions(Audio39316.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio39316.this.pendingKind);
								return;
							default:
								Audio39316.this.pendingKind = -1;
								Audio39316.this.pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio39316.this.pendingKind = -1;
						Audio39316.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// Also uses the kind as the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, kind);
			}
		} else {
			// Kinds map to sound types 1, 2 and 4. Example: alarm is kind 3 and is passed as type
			// 4, which getSoundTypeName accepts.
			switch (kind) {
				case 1:
					this.setAsRingtone(index, 1);
					break;
				case 2:
					this.setAsRingtone(index, 2);
					break;
				case 3:
					// Kind 3 becomes type 4 because getSoundTypeName throws for 3.
					this.setAsRingtone(index, 4);
			}

			this.pendingKind = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * One click listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showMessageDialog(String messageText,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		// The cancel listener covers back-button and outside-touch dismissal, which send no button
		// click.
		builder.setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Completes a parked sound request if the permission was granted, using the stored row index.
	 * The parked request is cleared afterwards for every request code.
	 */
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the kinds set in checkStoragePermission; others belong to the base
		// class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
		}

		// Runs for granted, denied and unrelated results alike, so a parked request never survives
		// one round.
		this.pendingKind = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Parks the request and explains why, then opens the system screen for this package's
	 * write-settings access.
	 */
	private void requestWriteSettings(int kind, int index) {
		this.pendingKind = kind;
		this.pendingTrackIndex = index;
		this.showMessageDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio39316.this.pendingKind = -1;
						Audio39316.this.pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						// The package: data URI points the settings screen at this app.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:" + Audio39316.this.getPackageName()));
						// Request code 50 is matched in onActivityResult.
						Audio39316.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio39316.this.pendingKind = -1;
						Audio39316.this.pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				Audio39316.this.pendingKind = -1;
				Audio39316.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Below API 23 the permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists from API 23.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Fills the dialog 2 fields for a live stream and shows the dialog, posting to the handler
	 * because the task listener may call from another thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fields are cleared first, so a later cancel of the progress dialog finds no task to
		// cancel.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		// The UI work runs in one posted block: remove the progress dialog, set the fields, then
		// show dialog 2.
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					// Dialog 3 is removed, not dismissed, so the next request recreates it and
					// runs onPrepareDialog again.
					Audio39316.this.removeDialog(3);
					String lineTerminator;
					// ShoutcastInfo.empty() is compared by identity and, like null, yields a
					// title-only dialog.
					if (info != null && info != ShoutcastInfo.empty()) {
						lineTerminator = System.getProperty("line.separator");
						// The song title, when present, is joined after two line separators below
						// the item title.
						if (info.getSongTitle().length() > 0) {
							Audio39316.this.trackInfoTitle = item.title + lineTerminator + lineTerminator + info.getSongTitle();
						} else {
							Audio39316.this.trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; the next lines hold listener counts
						// and the bitrate.
						Audio39316.this.trackInfoShoutcast = Audio39316.this.getString(info.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineTerminator + Audio39316.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineTerminator + Audio39316.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineTerminator + Audio39316.this.getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineTerminator + Audio39316.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Audio39316.this.trackInfoTitle = item.title;
						Audio39316.this.trackInfoShoutcast = "";
					}

					// Live streams carry no artist, album or year, so those sections are hidden.
					Audio39316.this.trackInfoArtist = "";
					Audio39316.this.trackInfoAlbum = "";
					Audio39316.this.trackInfoYear = "";
					Audio39316.this.trackInfoDescription = item.description;
					Audio39316.this.trackInfoScrollY = 0;
					Audio39316.this.showingTrackInfo = true;
					Audio39316.this.showDialog(2);
					// A failed lookup already stored this URI in lastBadHtml before this call, so
					// failures are logged as "Invalid 7.html".
					if (Audio39316.this.isNewHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}

				}
			});
		}

	}

	/**
	 * False for a null URI, and for the URI whose last lookup gave no data.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Creates dialog 2, the info view, and dialog 3, the progress shown while the info loads;
	 * their contents are set in onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// A fresh view per created dialog; onPrepareDialog and onSaveInstanceState use
				// this field.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder dialogBuilder =
						new android.support.v7.app.AlertDialog.Builder(this);
				dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear the flag, so a recreated activity does not
						// reopen the dialog.
						Audio39316.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio39316.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				// Indeterminate, because the lookups report no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Cancels only while a lookup is recorded; showTrackInfo clears the record
						// first, so a late cancel does nothing.
						if (Audio39316.this.trackInfoTask != null) {
							Audio39316.this.trackInfoTask.cancel(true);
							Audio39316.this.trackInfoTask = null;
							Audio39316.this.trackInfoItem = null;
							Audio39316.this.removeDialog(3);
						}

					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For dialog 2, copies the stored fields into the view. For dialog 3, starts the info lookup
	 * matching the item's kind.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is true.
		if (id == 2) {
			// Fields left empty hide their heading, separator line and text; an empty title shows
			// track_has_no_title instead.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView =
						(TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the placeholder string rather than hiding the section.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				// The artist, album, year, shoutcast and description blocks repeat one pattern:
				// show all three views with the text, or hide all three.
				View artistHeadingLayout = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineLayout = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// An empty string counts as missing, so the empty values set for live streams hide
				// these sections.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeadingLayout != null) {
						artistHeadingLayout.setVisibility(View.VISIBLE);
					}

					if (artistLineLayout != null) {
						artistLineLayout.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingLayout != null) {
						artistHeadingLayout.setVisibility(View.GONE);
					}

					if (artistLineLayout != null) {
						artistLineLayout.setVisibility(View.GONE);
					}

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingLayout = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineLayout = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeadingLayout != null) {
						albumHeadingLayout.setVisibility(View.VISIBLE);
					}

					if (albumLineLayout != null) {
						albumLineLayout.setVisibility(View.VISIBLE);
					}

					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingLayout != null) {
						albumHeadingLayout.setVisibility(View.GONE);
					}

					if (albumLineLayout != null) {
						albumLineLayout.setVisibility(View.GONE);
					}

					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingLayout = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineLayout = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeadingLayout != null) {
						yearHeadingLayout.setVisibility(View.VISIBLE);
					}

					if (yearLineLayout != null) {
						yearLineLayout.setVisibility(View.VISIBLE);
					}

					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingLayout != null) {
						yearHeadingLayout.setVisibility(View.GONE);
					}

					if (yearLineLayout != null) {
						yearLineLayout.setVisibility(View.GONE);
					}

					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingLayout = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineLayout = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingLayout != null) {
						shoutcastHeadingLayout.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineLayout != null) {
						shoutcastLineLayout.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingLayout != null) {
						shoutcastHeadingLayout.setVisibility(View.GONE);
					}

					if (shoutcastLineLayout != null) {
						shoutcastLineLayout.setVisibility(View.GONE);
					}

					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingLayout = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineLayout = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeadingLayout != null) {
						descriptionHeadingLayout.setVisibility(View.VISIBLE);
					}

					if (descriptionLineLayout != null) {
						descriptionLineLayout.setVisibility(View.VISIBLE);
					}

					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The restore is posted so it runs after layout, when the scroll view
						// knows its content height.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// trackInfoScrollY is read when the post runs, not when it is queued.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, Audio39316.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingLayout != null) {
						descriptionHeadingLayout.setVisibility(View.GONE);
					}

					if (descriptionLineLayout != null) {
						descriptionLineLayout.setVisibility(View.GONE);
					}

					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A null item means there is nothing to look up; the block at the end handles that
			// case.
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				// Live streams are fetched through StreamInfoTask. A URL that failed last time gets an
				// empty result straight away.
				if (audioItem.type.isLiveStream()) {
					if (this.isNewHtml(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastInfo result) {
								// A null or empty result marks the URI, so the next request for it
								// skips the network.
								if (result == null || result == ShoutcastInfo.empty()) {
									Audio39316.this.lastBadHtml = audioItem.uri;
								}

								Audio39316.this.showTrackInfo(audioItem, result);
							}
						};
						// Only one lookup is tracked; it is stored so that the dialog's cancel
						// listener can stop it.
						StreamInfoTask downloadTask = new StreamInfoTask(listener);
						this.trackInfoTask = downloadTask;
						downloadTask.execute(new String[]{audioItem.uri});
						return;
					}

					this.showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}

				// The non-live kinds use metadata lookups that report through the same callback.
				this.trackInfoItem = audioItem;
				// The callback clears the task record at once, then posts the UI update to the
				// handler.
				MetadataListener callback = new MetadataListener() {
					@Override
					public void onMetadataLoaded(final TrackMetadata metadata) {
						// Cleared before posting, so a cancel arriving in the meantime finds
						// nothing to cancel.
						Audio39316.this.trackInfoTask = null;
						Audio39316.this.trackInfoItem = null;
						if (Audio39316.this.handler != null) {
							Audio39316.this.handler.post(new Runnable() {
								public final void run() {
									Audio39316.this.removeDialog(3);
									Audio39316.this.trackInfoTitle = audioItem.title;
									Audio39316.this.trackInfoShoutcast = "";
									// Each missing metadata field becomes "", which hides its
									// section in dialog 2.
									Audio39316.this.trackInfoArtist =
											metadata != null && metadata.artist != null ? metadata.artist : "";
									Audio39316.this.trackInfoAlbum =
											metadata != null && metadata.album != null ? metadata.album : "";
									Audio39316.this.trackInfoYear =
											metadata != null && metadata.year != null ? metadata.year : "";
									Audio39316.this.trackInfoDescription = audioItem.description;
									Audio39316.this.trackInfoScrollY = 0;
									Audio39316.this.showingTrackInfo = true;
									Audio39316.this.showDialog(2);
								}
							});
						}
					}
				};
				// Bundled assets are read through a file descriptor; any other URI goes to
				// FileInfoTask.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.trackInfoTask = assetTask;
					try {
						String fileUri = audioItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// A non-empty playlist folder is prefixed. Example: folder "audio" and uri
						// "a.mp3" give "audio/a.mp3"; an empty or null folder leaves "a.mp3".
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
						// openFd throws IOException if the asset is missing.
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								public final void run() {
									Audio39316.this.removeDialog(3);
									Audio39316.this.trackInfoTitle = audioItem.title;
									Audio39316.this.trackInfoShoutcast = "";
									Audio39316.this.trackInfoArtist = "";
									Audio39316.this.trackInfoAlbum = "";
									Audio39316.this.trackInfoYear = "";
									Audio39316.this.trackInfoDescription = audioItem.description;
									Audio39316.this.trackInfoScrollY = 0;
									Audio39316.this.showingTrackInfo = true;
									Audio39316.this.showDialog(2);
								}
							});
						}
						return;
					}
				}

				// Everything that is neither live nor an asset is looked up by URI.
				FileInfoTask remoteTask = new FileInfoTask(callback);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}

			// This is reached only without an item. It removes the progress dialog and shows a toast.
			if (this.handler != null) {
				this.handler.post(new Audio39316$19(this));
			}

			// Logged after the post is queued, so the event records every attempt made without an
			// item.
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}

	}

	/**
	 * Resumes a parked sound request once the user comes back from the write-settings screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 50 is the request code from requestWriteSettings.
		if (requestCode == 50) {
			// The result code is not used; the permission is checked again directly.
			if (this.canWriteSettings()) {
				if (this.pendingKind != -1) {
					if (this.pendingTrackIndex != -1) {
						this.checkStoragePermission(this.pendingKind, this.pendingTrackIndex);
					}
				}
			} else {
				this.pendingKind = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True when the device has a phone radio. With no telephony service it still returns true.
	 */
	private boolean isPhone() {
		TelephonyManager tm =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager is treated as a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sends a track to SetRingtoneService after checks. External storage must be mounted, the
	 * index valid, the track not a live stream, and a ringtone needs a phone.
	 */
	private void setAsRingtone(int trackNumber, int type) {
		String state = Environment.getExternalStorageState();
		// "mounted" is Environment.MEDIA_MOUNTED.
		if ("mounted".equals(state)) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackNumber)) {
					audioItem = this.playlist.getItem(trackNumber);
				}

				if (audioItem != null) {
					// Live streams have no file to copy, so they are refused with a message naming
					// the sound type.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!this.isPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the type 1, 2 or
						// 4; its result arrives at SetRingtoneReceiver.
						Intent ringtoneIntent =
								new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
								type);
						this.startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps the sound types 1, 2 and 4 to names. Any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String soundTypeName;
		switch (type) {
			case 1:
				soundTypeName = this.getString(R.string.ringtone);
				break;
			case 2:
				soundTypeName = this.getString(R.string.notification_sound);
				break;
			// 3 lands here and throws, which is why the callers map kind 3 to type 4.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case 4:
				soundTypeName = this.getString(R.string.alarm_sound);
		}

		return soundTypeName;
	}

	/**
	 * Builds "listening to" text. The title may be followed by album, artist and year in
	 * parentheses and by the URI for remote items; without a title, the URI alone is used.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String musicText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; only artist
				// "R" gives "T (R)".
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				// Remote items add the URI after a space so the shared text includes a link.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + audioItem.uri;
				}

				musicText = title;
			} else {
				// An empty title and URI leave musicText as "", which is still wrapped below.
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					musicText = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to format, even when empty.
		musicText = this.getString(R.string.listening_to, musicText);
		return musicText;
	}

	/**
	 * Overridden with an empty body, so leaving the app runs no extra step here.
	 */
	protected void onUserLeaveHint() {
	}

	/**
	 * Routes the control bar buttons. Play, pause and stop go to the service. Prev and next go to
	 * the service only when it holds this playlist, and otherwise just move the local cursor.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands over the playlist first, so the service plays this list from its current
			// index.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					// Without a playlist the service is asked for index 0.
					int startIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					String eventCat = buildEventName();
					String eventAction = this.getString(R.string.Audio39316_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39316");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds another playlist, only the highlighted row moves and no
				// playback starts.
				if (this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					// The cursor moves on the local list; notifyDataSetChanged redraws the
					// highlight.
					this.playlist.previous();
					RecyclerView.Adapter adapter =
							this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
							this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.applyRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
				}
			}
		}

	}

	/**
	 * Expands the refresh item's action view. Without the item, the request is stored for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	/**
	 * Collapses the action view and drops any deferred request, so a later menu creation does not
	 * show it again.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the control bar from the service. When the service holds this playlist, it sets the
	 * seek range, times, title and button and starts progress updates; otherwise it shows the
	 * empty "no track" state.
	 */
	private void updateControls() {
		// The seek bar is looked up again on each call, since onStop clears the field.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Also false when the service holds another playlist; the bar is then disabled.
			if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The seek range is the track duration, in the same units as getPosition and
					// seekTo.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is rewritten only when the view was reset or no real title is
					// shown, so an error text set by a broadcast is kept.
					if (this.trackTitleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					// -1 means no position yet and is shown as "0:00".
					int currentPosition = this.audioService.getPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					// -1 means the duration is unknown, which happens for example with streams
					// that have none.
					int totalDuration = this.audioService.getDuration();
					if (totalDuration != -1) {
						this.setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						this.setTotalTime("0:00");
					}

					// Starts the one-second loop; progressUpdater keeps it going while playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Only user drags seek, and only when the
				// service still holds this playlist; the time label updates either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					// Ignoring non-user changes stops the progress updates from feeding back into
					// seekTo.
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio39316.this.audioService != null) {
							if (Audio39316.this.isCurrentPlaylistPlaying()) {
								Audio39316.this.audioService.seekTo(progress);
							}

							Audio39316.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}
				});
				// true shows pause and hides play.
				this.setPlayButtonVisible(this.audioService.isPlaying());
			} else {
				// Shown when the service is missing or holds another playlist.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.setPlayButtonVisible(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				// startBlink stops the blinking and leaves the time visible.
				this.startBlink();
				RecyclerView.Adapter adapter =
						this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Asks the manager to load the saved JSON playlist. Its reply is PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.action.LOAD",
				null, this, Audio39316_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
				"Audio39316_playlist.json");
		// The max age is passed to the manager as given; onCreate uses 24 hours or 0.
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		this.startService(intent);
	}

	/**
	 * The playlist is placed with setCurrentPlaylist before the SAVE intent is sent; the intent
	 * itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.action.SAVE", null, this, Audio39316_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39316_playlist.json");
		// The activity's playlist object is passed; it may be null.
		Audio39316_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}


	/**
	 * The argument means playing. Pause is shown and play hidden only if it is true and the
	 * service holds this playlist; otherwise play is shown.
	 */
	private void setPlayButtonVisible(boolean visible) {
		// Example: true while the service plays another list still shows the play button.
		boolean mediaPlayerExists = visible && this.isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (mediaPlayerExists) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (mediaPlayerExists) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable with the secondary tint; SHUFFLE
	 * only switches the tint to the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton =
				(ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					Drawable shuffleDrawableOff =
							this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleDrawableOff);
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// The drawable is not changed here, so it stays the plain shuffle icon set
				// earlier.
				case SHUFFLE:
					shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					Drawable shuffleDrawable =
							this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleDrawable);
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Repeat icon: OFF uses the plain icon with the secondary tint, ONE_TRACK the repeat-one icon
	 * with the accent, and ALL_TRACKS the plain icon with the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator =
				(ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					Drawable repeatDrawableOff =
							this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(repeatDrawableOff);
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// Only this mode swaps in the repeat-one drawable.
				case ONE_TRACK:
					Drawable repeatDrawableOne =
							this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(repeatDrawableOne);
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				// The last setColorFilter call wins, so ALL_TRACKS ends up tinted with the accent
				// in SRC_IN mode.
				case ALL_TRACKS:
					Drawable repeatDrawableAll =
							this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(repeatDrawableAll);
					int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(primaryColor);
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					Drawable shuffleDrawable =
							this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(shuffleDrawable);
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Empty or null text shows nothing. Otherwise the single toast is updated and shown again.
	 */
	private void showMessage(String text) {
		if (text != null && text.length() > 0) {
			// Created once and reused, so rapid toggles replace the visible text instead of
			// queueing toasts.
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.statusToast != null) {
				this.statusToast.setText(text);
				this.statusToast.show();
			}
		}

	}

	/**
	 * Looks up the total time view lazily and writes the text if the view exists.
	 */
	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}

	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}

	}

	/**
	 * Records the text even when no title view exists, so the saved state and later comparisons
	 * still see it.
	 */
	private void setTrackTitle(String trackTitle) {
		// statusText must stay in step with the shown title; updateControls and the receivers
		// compare against it.
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}

	}

	/**
	 * Despite the name, stops the timer and forces the time visible. It needs both the timer and
	 * an already looked-up time view.
	 */
	private void startBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * True only with a bound cache service, a non-empty name and a file at the path the service
	 * returns.
	 */
	private boolean fileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the loaded playlist to the audio service, keeping the current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			// A service with no playlist simply receives the new one below.
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// By the time this runs, the callers have already set this.playlist to
				// newPlaylist, so the check compares the service's list with the new one.
				if (!servicePlaylist.matches(this.playlist)) {
					// A service playing a different playlist keeps it; the new list is not handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if it points at the item the service is
					// actually playing.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Otherwise the playing item is searched for in the new list, first by item,
					// then by URI.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem trackItem = this.audioService.getCurrentItem();
						if (trackItem != null) {
							// Matching by item first keeps the choice exact when two entries share
							// a URI.
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1) {
								// The URI search catches an item that was rebuilt but points at
								// the same file.
								trackIndex = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// Not found, or no current item, leaves the new list's own index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes over the service's playback state so that row highlights stay
				// right.
				newPlaylist.playbackState = this.audioService.getState();
			}

			// The service's retry counter is reset along with the hand-over.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	// Constant hook; always returns true.
	private static boolean beforeControlsUpdate() {
		return true;
	}

	// Constant hook; always returns false.
	private static boolean afterControlsUpdate() {
		return false;
	}

	// Constant hook; always returns true.
	private static boolean onNowPlayingTextChanged() {
		return true;
	}

	// Constant hook; always returns false.
	private static boolean refreshCacheStatus() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

    /**
     * Registered in onStart for the ringtone service's success and error actions; onReceive reads
     * the action and changes no state.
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
     * Each broadcast calls refreshCacheStatus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			refreshCacheStatus();
        }
    }


	/**
	 * Background pass that checks the cache service's records against files on disk and against
	 * the service's playback, track by track. It returns TRUE if any record changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground dereferences it without a check.
		 */
		Audio39316 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Read once, but the loop below reads activity.playlist again, so it assumes the field
			// is not swapped during the pass.
			Playlist playlist = this.activity.playlist;
			Boolean changed = Boolean.FALSE;
			// Without a playlist or a bound cache service there is nothing to reconcile, and FALSE
			// is returned.
			if (playlist != null && this.activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, rows are compared with an empty item,
					// so none counts as playing.
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = this.activity.playlist.size();
					int i = 0;

					// isCancelled is checked on each row, so the cancel in onStop ends the pass
					// early.
					while (i < n && !this.isCancelled()) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileUri = audioItem.uri;
							// Decides both the STOPPED reset below and the live-state update at
							// the end of the row.
							boolean playing = audioItem.isSameAs(currentItem);
							// Only URIs the cache service already tracks are checked against the
							// disk.
							if (this.activity.audioCacheService.isTracked(fileUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileUri);
								boolean fileExists;
								// A record flagged as cached loses the flag if its file is gone,
								// or if caching is disabled, because the existence check is then
								// skipped.
								if (cacheItem.cached) {
									fileExists = false;
									if (cacheEnabled) {
										fileExists = this.activity.fileExists(cacheItem.fileName);
									}

									if (!fileExists) {
										this.activity.audioCacheService.setFlag(fileUri, false);
										changed = Boolean.TRUE;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record without the flag is flagged if the file
									// exists, or else reset to NONE; both count as a change.
									fileExists = false;
									if (cacheEnabled) {
										fileExists = this.activity.fileExists(cacheItem.fileName);
									}

									if (fileExists) {
										this.activity.audioCacheService.setFlag(fileUri, true);
									} else {
										this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
									}

									changed = Boolean.TRUE;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only when auto-download is on, and
								// never for live streams or items that cannot be downloaded.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !playing)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED.
									this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
									changed = Boolean.TRUE;
								}
							}

							// The current row takes STREAMING, PLAYING or PAUSED from the service,
							// even if the cache was not tracking it yet.
							if (samePlaylist && playing) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
									}

									changed = Boolean.TRUE;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
									changed = Boolean.TRUE;
								}
							}
						}

						++i;
					}
				} else {
					// Without the audio service only the disk checks run; playback states are left
					// as they are.
					int n = this.activity.playlist.size();

					for (int i = 0; i < n && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileUri = audioItem.uri;
							if (this.activity.audioCacheService.isTracked(fileUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileUri);
								boolean fileExists;
								if (cacheItem.cached) {
									fileExists = false;
									if (cacheEnabled) {
										fileExists = this.activity.fileExists(cacheItem.fileName);
									}

									if (!fileExists) {
										this.activity.audioCacheService.setFlag(fileUri, false);
										changed = Boolean.TRUE;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (cacheEnabled) {
										fileExists = this.activity.fileExists(cacheItem.fileName);
									}

									if (fileExists) {
										this.activity.audioCacheService.setFlag(fileUri, true);
									} else {
										this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
									}

									changed = Boolean.TRUE;
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

			// Boxed, because AsyncTask passes the result as an Object.
			return changed;
		}

		/**
		 * Redraws the rows only if the pass found a change and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Unboxing assumes doInBackground returned a Boolean, which it always does.
			if (!this.isCancelled() && changed) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		}

		/**
		 * Overridden empty, so cancellation triggers no UI work.
		 */
		@Override
		protected final void onCancelled() {
		}
}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the activity's list
	 * and is synced to the service. A missing saved list triggers an expansion, and an expansion
	 * error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		  public void onReceive(Context context, Intent intent) {
			  String action = intent.getAction();
			  if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				  // Worked out before the swap, against the old list. It is also true when the
				  // service has no playlist yet.
				  boolean samePlaylist = Audio39316.this.audioService != null
						  && (Audio39316.this.audioService.getPlaylist() == null || Audio39316.this.audioService.getPlaylist().isSamePlaylist(Audio39316.this.playlist));
				  Playlist.RepeatMode repeatMode = Audio39316.this.getRepeatMode();
				  Playlist.ShuffleMode shuffleMode = Audio39316.this.getShuffleMode();
				  // The manager hands the result over through a static, not through the intent.
				  Playlist foundPlaylist = Audio39316_PlaylistManager.getCurrentPlaylist();
				  if (foundPlaylist != null) {
					  Audio39316.this.playlist = foundPlaylist;
					  // The persisted modes override whatever modes the loaded file carried.
					  Audio39316.this.playlist.repeatMode = repeatMode;
					  Audio39316.this.playlist.shuffleMode = shuffleMode;
					  // Syncs first so that the new list inherits the service's current track and
					  // state before the adapter shows it.
					  Audio39316.this.syncServicePlaylist(Audio39316.this.playlist);
					  Audio39316.this.refreshAdapter();
					  Audio39316.this.updateShuffleIcon(Audio39316.this.getShuffleMode());
					  Audio39316.this.updateRepeatIcon(Audio39316.this.getRepeatMode());
					  // Saving right after a load writes the list back with the re-applied modes.
					  Audio39316.this.savePlaylist();
					  // Also covers a service that had no playlist, which then gets this one.
					  if (samePlaylist) {
						  Audio39316.this.audioService.setPlaylist(Audio39316.this.playlist);
						  Audio39316.this.audioService.retryCount = 0;
					  }

					  beforeControlsUpdate();
					  Audio39316.this.updateControls();
					  afterControlsUpdate();
					  // Restarts the blinking time when playback of this list is paused.
					  if (Audio39316.this.audioService != null) {
						  if (Audio39316.this.isCurrentPlaylistPlaying()) {
							  if (Audio39316.this.audioService.getState() == AudioService.PlaybackState.Paused) {
								  if (Audio39316.this.blinkTimer != null) {
									  Audio39316.this.blinkTimer.start();
								  }
							  }
						  }
					  }
					  refreshCacheStatus();
				  }
			  } else {
				  // No saved list: the manager is asked to build one, and the reply comes as
				  // PLAYLIST_EXPANDED.
				  if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					  Audio39316.this.expandPlaylist();
				  } else {
					  // Same adoption as for a load, but without saving, since the expansion was
					  // already asked to save; the progress is hidden even if no playlist came
					  // back.
					  if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						  boolean samePlaylist = Audio39316.this.audioService != null
								  && (Audio39316.this.audioService.getPlaylist() == null || Audio39316.this.audioService.getPlaylist().isSamePlaylist(Audio39316.this.playlist));
						  Playlist.RepeatMode repeatMode = Audio39316.this.getRepeatMode();
						  Playlist.ShuffleMode shuffleMode = Audio39316.this.getShuffleMode();
						  Playlist foundPlaylist = Audio39316_PlaylistManager.getCurrentPlaylist();
						  if (foundPlaylist != null) {
							  Audio39316.this.playlist = foundPlaylist;
							  Audio39316.this.playlist.repeatMode = repeatMode;
							  Audio39316.this.playlist.shuffleMode = shuffleMode;
							  Audio39316.this.syncServicePlaylist(Audio39316.this.playlist);
							  Audio39316.this.refreshAdapter();
							  Audio39316.this.updateShuffleIcon(Audio39316.this.getShuffleMode());
							  Audio39316.this.updateRepeatIcon(Audio39316.this.getRepeatMode());
							  // Reassigns after syncServicePlaylist, which already handed the list
							  // over when the service held the same playlist.
							  if (samePlaylist) {
								  Audio39316.this.audioService.setPlaylist(Audio39316.this.playlist);
								  Audio39316.this.audioService.retryCount = 0;
							  }

							  refreshCacheStatus();
						  }

						  // Runs whether or not a playlist was found, so the spinner never stays
						  // stuck.
						  Audio39316.this.hideRefreshProgress();
					  } else {
						  // Reached for SAVED and ERROR; SAVED needs no action.
						  if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.broadcast.ERROR".equals(action)) {
							  String statusCode = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
							  if (statusCode != null) {
								  PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
								  switch(status) {
									  case ERROR_SAVING:
										  break;
									  case ERROR_LOADING:
									  default:
										  break;
									  // Only an expansion error changes the UI, by stopping the
									  // spinner.
									  case ERROR_EXPANDING:
										  Audio39316.this.hideRefreshProgress();
								  }
							  }
						  }

					  }
				  }
			  }
		  }
	  }

    /**
     * Updates the control bar from service broadcasts, ignoring everything while the service holds
     * a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This gate also drops broadcasts sent before the service was bound.
            if (!Audio39316.this.isCurrentPlaylistPlaying()) {
                return;
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch(AudioService.PlaybackState.valueOf(stateCode)) {
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time to zero.
                    case Preparing:
                        if (Audio39316.this.audioService != null) {
                            String trackTitle = Audio39316.this.audioService.getNowPlayingText();
                            Audio39316.this.setTrackTitle(trackTitle);
                        }

                        Audio39316.this.setPlayButtonVisible(true);
                        Audio39316.this.startBlink();
                        if (Audio39316.this.seekBar != null) {
                            Audio39316.this.seekBar.setProgress(0);
                        }

                        Audio39316.this.setCurrentTime("0:00");
                        break;
                    // Playing runs updateControls, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        beforeControlsUpdate();
                        Audio39316.this.updateControls();
                        Audio39316.this.setPlayButtonVisible(true);
                        Audio39316.this.startBlink();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        Audio39316.this.setPlayButtonVisible(false);
                        if (Audio39316.this.blinkTimer != null) {
                            Audio39316.this.blinkTimer.start();
                        }
                        break;
                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (Audio39316.this.seekBar == null) {
                            Audio39316.this.seekBar = (SeekBar)Audio39316.this.findViewById(R.id.seekbar);
                        }

                        if (Audio39316.this.seekBar != null) {
                            Audio39316.this.seekBar.setProgress(0);
                        }

                        Audio39316.this.setCurrentTime("0:00");
                        Audio39316.this.setPlayButtonVisible(false);
                        Audio39316.this.startBlink();
                        // A title other than no_track is blanked, which lets updateControls
                        // rewrite it on the next track.
                        if (Audio39316.this.statusText != null && !Audio39316.this.statusText.equals(Audio39316.this.getString(R.string.no_track))) {
                            Audio39316.this.setTrackTitle("");
                        }
                }

                // Every state change redraws the rows so that the current-track highlight follows
                // the service.
                RecyclerView.Adapter adapter = Audio39316.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int currentPosition;
                // The position arrives in the extra, in the same units as the seek bar.
                if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio39316.this.seekBar != null) {
                        currentPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                        Audio39316.this.seekBar.setProgress(currentPosition);
                        Audio39316.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        afterControlsUpdate();
                    }
                } else {
                    String statusText;
                    // An empty now-playing text becomes the no_track string. While the service is
                    // stopped and a real title is shown, the new text is blanked instead.
                    if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        onNowPlayingTextChanged();
                        statusText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                        // A missing or empty extra goes to the else branch.
                        if (statusText != null && statusText.length() != 0) {
                            // Keeps a stopped service from putting its text back after the Stopped
                            // handler blanked the title.
                            if (Audio39316.this.audioService != null && Audio39316.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio39316.this.statusText != null && !Audio39316.this.statusText.equals(Audio39316.this.getString(R.string.no_track))) {
                                statusText = "";
                            }
                        } else {
                            // The placeholder makes updateControls rewrite the title once a track
                            // starts.
                            statusText = Audio39316.this.getString(R.string.no_track);
                        }

                        Audio39316.this.setTrackTitle(statusText);
                    } else if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title. updateControls later keeps it,
                        // because the title is neither null nor the placeholder.
                        statusText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                        if (statusText != null) {
                            Audio39316.this.setTrackTitle(statusText);
                        }
                    }
                }
            }

        }
    }

}
