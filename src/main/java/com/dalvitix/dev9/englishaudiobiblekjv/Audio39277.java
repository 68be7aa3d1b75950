/*
 * Lists one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it play, pause, stop, next and previous action intents. A local broadcast receiver keeps
 * the controls in step with the service's state, position and now-playing text. On create, the
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * requested from Audio39277_PlaylistManager as a saved JSON file; that manager's broadcasts then
 * replace currentPlaylist and hand it to the service. Shuffle and repeat modes persist in a named
 * SharedPreferences file and are copied onto both the activity's and the service's playlist.
 * Long-pressing a row offers track info, sound settings behind permission prompts, sharing and
 * cache actions; binding and receiver registration are made in onStart and undone in onStop.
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
 * Shows a list of audio tracks with playback controls.
 * 
 * AutoPlayTrack - (optional) track number (0-based index) to auto play
 */
public class Audio39277 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean defaultEnabled = true;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled() {
		// The helper is static, so one instance serves every Audio39277 activity; it is asked with
		// the fixed key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39277_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get a local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar with the activity title
		setActivityTitle(R.string.Audio39277_activity_title);

		// Setup the audio controls and set up click listeners
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// findViewById returns the stub only while it has not been inflated, so the null check
		// keeps this block from running against an already inflated controls layout.
		if (viewStub != null) {
			// First change the resource
			viewStub.setLayoutResource(R.layout.music_controls);
			// Change the inflated id so it doesn't collide with the viewstub
			viewStub.setInflatedId(-1);
			// Inflate the layout
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				// Layout not inflated - hide it as a precaution
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are kept in fields because updatePlayPauseButtons later swaps their
		// visibility. The other controls only need a click listener, so they stay local. Every
		// click goes to onClick, which dispatches on the view id.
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
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Create the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Adapter changes do not resize the RecyclerView itself, so the list can skip a full
		// relayout when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Restore state
		boolean hadTrackInfo = false;
		// hadTrackInfo records whether the track info dialog or its progress dialog was open
		// before recreation. It later makes the playlist load with a max age of 0 instead of one
		// day.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			hadTrackInfo = trackInfoRequested;
			// lastBadUrl survives recreation so isNewTrackInfo keeps treating that url as not new.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pendingItem means a track info fetch was still running. The progress
			// dialog's onPrepareDialog starts a new fetch from pendingItem.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hadTrackInfo = true;
			}		
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackComment = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The restored text is applied straight away, and setTrackTitle writes it back into
			// statusText, so the title survives rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The menu is built after onCreate, so these flags tell onCreateOptionsMenu whether to
			// keep the refresh item and whether to start its animation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Was an explicit track requested to auto play?
		Intent intent = getIntent();
		// The auto play extra is read only on a fresh start. After recreation the bundle is
		// non-null and autoPlayTrack keeps its default of -1, so a requested track is not started
		// a second time. A value of -1 means no track was requested.
		if (intent != null && savedInstanceState == null) {
			// Set auto play values
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);	
						
			// Read the notification flag
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirst = false;
		// When the manager is idle, this activity starts the work itself. Otherwise a load or
		// expansion is already running and its broadcast will deliver the playlist, so only the
		// flags and the refresh animation are set up here.
		if (!Audio39277_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist has an expanded track list
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39277_track_types, R.array.Audio39277_track_files);
			if (playlistExpandable) {
				// Yes, need to load (maybe expand) playlist
				needRefreshAction = true;
				// One day is 24 × 60 × 60 × 1000 = 86400000 ms, passed to the manager as
				// MAX_AGE_MILLISECS. A value of 0 is passed instead when a track info dialog was
				// open before recreation.
				long pl_max_age = 86400000L; // 1 day = 86400000 millisecs
				if (trackInfoRequested || hadTrackInfo) {
					pl_max_age = 0;
				}
				loadPlaylist(pl_max_age);
			} else {
				// No, don't expand
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same path string, so both must change together.
				builder.path = "Audio39277/playlist_341749_214224_39277";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39277_track_files, R.array.Audio39277_track_titles, R.array.Audio39277_track_descriptions, R.array.Audio39277_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from the stored preferences, so a list built here starts with the
				// user's last shuffle and repeat choice.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				currentPlaylist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag is computed again so
			// the refresh menu item appears. After recreation both flags were already restored
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39277_track_types, R.array.Audio39277_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only a running expansion starts the refresh animation; a load or save in progress
			// leaves it off.
			if (Audio39277_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// Make the hardware volume keys control audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Hookup content ad
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		
		// Get the rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// Apply default and toolbar colors
		applyColors(-1);
	}
	
	/**
	 * A toolbarColor of -1 means the active color is the text color of the theme's toolbar
	 * theme. Inactive is its secondary text color, else the active color; if the theme attribute does not
	 * resolve, inactive equals active.
	 */
	private void applyColors(int toolbarColor) {
		// With -1, activeColor changes only when the theme defines toolbar_theme; otherwise it
		// keeps its previous value, which starts as the field default.
		if (toolbarColor == -1) {
			//no toolbar color
			int resolvedId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resolvedId != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, resolvedId);
				activeColor = ThemeUtils.getPrimaryColor(themeContext);
			}
		} else {
			activeColor = toolbarColor;
		}
		// inactiveColor starts as activeColor and is replaced only when toolbar_theme resolves.
		inactiveColor = activeColor;
		int resolvedId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resolvedId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resolvedId), activeColor);
		}
		// Play, pause, prev, next, the title and both time texts use the active color. Shuffle and
		// repeat start with the inactive color; updateShuffleIcon and updateRepeatIcon switch them
		// to active when their mode is on.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyColors(int defaultColor, int toolbarColor) {
		// A defaultColor of -1 leaves the controls background as it is. Any other value is stored
		// and painted on the music_controls layout before the toolbar-based colors are applied.
		if (defaultColor != -1) {
			controlsColor = defaultColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(controlsColor);
			}
		}
		applyColors(toolbarColor);	
	}

	/**
	 * Returns "audio_event": "Audio" lowercased to "audio", then "_event" appended.
	 */
	private static String trackEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// serviceBinding stops a second bindService call while a bind is pending, and
			// serviceBound is set by playbackConnection once connected. onStop clears both flags.
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running, so the connection works
			// even before any play command is sent.
			Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a receiver to get status notifications from the audio service
		if (audioServiceReceiver == null) {
			// Each receiver is created only when null, and onStop unregisters it and sets it back
			// to null, so every start registers one instance of each with the local broadcast
			// manager.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// The manager's LOADED, NOT_LOADED and EXPANDED broadcasts replace currentPlaylist or
		// start an expansion, and its ERROR broadcast can end the refresh animation. See
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background, an expandable list is checked again. Status EXPANDED
		// restarts expansion with saving, SAVED reloads the saved file with the one-day limit, and
		// any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio39277_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long pl_max_age = 86400000L; // 1 day = 86400000 millisecs
				loadPlaylist(pl_max_age);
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
		// The visible list position is written on every pause, so refreshList can scroll back to
		// it the next time the list is shown.
		super.onPause();

		// Save the list position so it can be restored later
		savePlaybackPosition();

		retaining = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		// Hookup content ad
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written back through the manager unless a save or expansion is
		// already running. expandPlaylist requests SAVE_AFTER_EXPANDING, so an expansion in
		// progress is followed by its own save.
		if (playlistExpandable && !Audio39277_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Make sure cache synch task is cancelled
		if (cacheSyncTask != null) { 
			// cancel(true) may interrupt the background loop. doInBackground checks isCancelled
			// once per track, and onPostExecute returns early when cancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the audio service
		if (serviceBound) {
			// Unbinding happens only while bound. serviceBinding is reset as well, so the next
			// onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the broadcast receivers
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

		// Null out unnecessary references
		trackTitleView = null;
		// These views are dropped so they are looked up again after a restart: updatePlaybackUi
		// finds seekBar again, and setTrackTitle finds the title view again.
		seekBar = null;
		
		stopRefresh();
	}

	@Override
	protected void onDestroy() {
		// Cancel any remaining info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
		// Ensure the audio service instance is null'ed out
		audioService = null;
		blinkTimer.stop();
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this only when the activity is torn down to be recreated, so
		// retaining stays true until the next onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is stored only while a fetch is outstanding, and onCreate treats its
		// presence as an open track info request.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoRequested);
		// The scroll offset is read from the live dialog view only while the dialog is requested.
		// Otherwise no TrackInfoScrollY is written, and onCreate falls back to 0.
		if (trackInfoRequested && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackComment);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState); 
	}
	
	private void expandPlaylist() {
		// Expand the playlist, then save it
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39277_PlaylistManager.class);
		// A playlist with no tracks carries the path, modes and owner class. The track resources
		// travel separately as intent extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39277/playlist_341749_214224_39277";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The playlist is placed in the manager's static slot before startService, so it is in
		// place when the service handles EXPAND.
		Audio39277_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39277_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39277_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39277_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39277_track_types);		
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39277_playlist.json");
		// With this extra the manager is asked to save after expanding. For that reason onStop
		// skips its own save while an expansion runs.
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until the EXPANDED broadcast, an ERROR_EXPANDING status or onStop
		// calls stopRefresh.
		startRefresh();
	}
	
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once. Later calls give the existing adapter the new playlist
		// instead of replacing it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39277));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		
		// Scroll to the list position from the last session
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);	 
		if (preferences != null) {
			// listIndex is written by savePlaybackPosition. On the first run it is missing, so 0
			// scrolls to the top.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		// Was an explicit track requested to auto play?
		if (currentPlaylist != null && audioService != null) {
			// Auto play needs both a playlist and a bound service. If either is missing,
			// autoPlayTrack stays set and onServiceConnected applies the same check later.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Example: a service paused on another playlist gives isStopped false, isPaused
				// true and isCurrentPlaylist false, so the requested track starts. A service
				// paused on this same playlist stays paused, and a playing service is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					// A) Nothing is playing or B) Paused on a different playlist,
					// so it is OK to auto play
					playTrack(autoPlayTrack);
				}
				// The request is used up even when playback was not started, so it is acted on at
				// most once.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					// A) Nothing is playing or B) Paused on a different playlist,
					// so it is OK to auto play
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as -1 for a row no longer in the adapter, are ignored before
		// anything is played or tracked.
		if (position < 0) {
			return;
		}
		playTrack(position);

		// Track an event
		trackEventName();
		getString(R.string.Audio39277_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39277");
	}
	
	private void playTrack(int position) {
		// The index is set on currentPlaylist before the service check, so the chosen track is
		// recorded even when nothing is played.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		// Get the track
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist. A null adapter or item means nothing
		// happens beyond the index change above.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Play the track
			audioService.setPlaylist(currentPlaylist);
			// Every explicit play resets the retry count and turns auto resume off before the
			// command is sent. The pause, stop and reset context actions do the same.
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			// Send play command to service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service class is taken from the bound instance. The service is started, not only
			// bound, so a started service keeps running after onStop unbinds.
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// Bind to the service
			if (!serviceBound) {
				// If the binding was lost, bind again and return. onServiceConnected then
				// refreshes the UI, so the direct update below is skipped.
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * The modes live in their own named file, separate from the per-activity getPreferences file
	 * that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The mode is applied to the service, to currentPlaylist, to the icon and then to
		// preferences. getRepeatMode reads the preference first, so the stored value is what
		// carries the choice into later sessions.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null)
		{
			SharedPreferences.Editor editor = audioPreferences.edit();
			if (editor != null) {
				// The enum name is stored, and getRepeatMode turns it back into a mode with
				// valueOf. commit writes synchronously, before the method returns.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Set the mode on the currently loaded playlist so it will be used
		// when the service is started/restarted
		if (currentPlaylist != null) {
			// The mode is set on the loaded playlist so it is used when the service next receives
			// this playlist.
			currentPlaylist.shuffleMode = mode;

			// Switched to SHUFFLE, so shuffle this playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffling happens only on a switch to SHUFFLE. A switch to SEQUENTIAL only sets
				// the field here.
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// Set the mode on the currently playing active playlist
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Switched to SHUFFLE, so shuffle the active playlist if
			// the currentPlaylist is null or doesn't have the same tracks
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
				// The service playlist is shuffled on its own only when currentPlaylist is null or
				// hasSameOrder reports a different order from it. When the two already match, no
				// second shuffle pulls them apart.
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor editor = audioPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			// Enum.valueOf throws IllegalArgumentException for an unknown name and does not return
			// null, so the fallback below is reached only when the preferences object is null.
			mode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// Fallback order: currentPlaylist's mode, then the service's mode, then OFF.
		if (mode == null) {
			// Use the last known state
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			// Same lookup as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			// Use the last known state
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// The first row that is fully visible is saved. The layout manager returns -1 when no
			// row is fully visible, for example with an empty list, and that case stores 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				// No completely visible item, so use the 0 index as a default
				index = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);	 
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// Save the list index of the currently visible items
					editor.putInt("listIndex", index);
					// Save the current player state and track
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With showShareAction set, the share item is pinned to the toolbar with its icon.
		// Otherwise the item is removed from the menu.
		if (showShareAction) {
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

		// The refresh item exists only when needRefreshAction is set. Its reference is kept so
		// startRefresh can animate it, and a refresh that began before the menu existed is started
		// here through startProgressWhenReady.
		if (needRefreshAction) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	        	startRefresh();
	        }
		} else {
	        refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle option
		MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null) {
			SubMenu sm = m.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				m = sm.findItem(id);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}

		// Check the repeat option
		m = menu.findItem(R.id.repeat_mode);
		if (m != null) {
			SubMenu sm = m.getSubMenu();
			if (sm != null) {
				// repeat_mode_off is preset, so the off item is checked if the switch matches no
				// case.
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				m = sm.findItem(id);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
			// Selecting this item only shows the no_current_track message, and handled keeps the
			// event from reaching super.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
				break;
			// The position is saved first so refreshList can scroll back to it when the EXPANDED
			// broadcast arrives.
			case R.id.refresh: {
				handled = true;
				// Save the current position first
				savePlaybackPosition();
				// Now expand and refresh
				expandPlaylist();
				// Track an event
				trackEventName();
				getString(R.string.Audio39277_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39277");
				Analytics.trackEvent("Audio", "Refresh", null);
			}
				break;
			// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them. The repeat items set handled only when a playlist exists.
			case R.id.shuffle_mode_off: {
				// Set "sequential" shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
				break;
			case R.id.shuffle_mode_on: {
				// Set "shuffle" shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
				break;
			// A repeat change is ignored until a playlist exists.
			case R.id.repeat_mode_off: {
				// Set "repeat off" repeat mode
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
				break;
			case R.id.repeat_mode_single: {
				// Set "repeat single" repeat mode
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
				break;
			case R.id.repeat_mode_all: {
				// Set "repeat all" repeat mode
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
				break;
			case R.id.share: {
				// Get text of current track
				String listeningTo = "";
				// The text is chosen in this order: the service's now-playing text plus the url
				// when shareable, then the current playlist track, then ListNames for
				// selectedIndex. The no_track placeholder text is never shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						// Example: now-playing text "Track 1" on a remote item gives the
						// listening_to text for "Track 1", then a space, then the item's uri. A
						// local item gives the listening_to text alone.
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					listeningTo = getListeningToText(currentPlaylist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
			}
				break;
			// Stop is marked handled even with no service bound, so super does not see it.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
				break;
        }

        // Items this switch did not mark handled fall through to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }
	
	private boolean isPlayingCurrentPlaylist() {
		// True only with a bound service whose playlist isSamePlaylist as currentPlaylist. Prev,
		// next, seeking, the UI refresh and the service receiver use it to choose between
		// commanding the service and working on the local list.
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupPosition) {
    	// An invalid position gives an empty menu.
    	if (currentPlaylist == null || !currentPlaylist.isValidIndex(groupPosition)) {
    		return;
    	}
		// Get details for the selected item
		final AudioItem item = currentPlaylist.getItem(groupPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Each entry uses the row position as its item id and the action as its group id.
			// onContextItemSelected reads them back in that way.
			menu.add(CM_TRACK_INFO_GROUP_ID, groupPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Add the common options
		if (ringtoneEnabled && hasTelephony()) {
			// A ringtone entry needs telephony, and hasTelephony counts an unknown state as
			// present. Notification and alarm entries depend only on their own flags.
			menu.add(CM_RINGTONE_GROUP_ID, groupPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CM_NOTIFICATION_SOUND_GROUP_ID, groupPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CM_ALARM_SOUND_GROUP_ID, groupPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CM_SHARE_GROUP_ID, groupPosition, 0, R.string.audio_context_menu_share);
		}
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the selected track position
		int position = item.getItemId();
		// An id of -1 cannot be a row position, so that item goes to the base activity.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// The fetch runs in onPrepareDialog of the progress dialog, which reads pendingItem,
			// so pendingItem must be set before showDialog is called.
			case CM_TRACK_INFO_GROUP_ID: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			}
				break;
			case CM_RINGTONE_GROUP_ID: {
				if (ringtoneEnabled) {
					// On devices that require it, write-settings access is asked for first. The
					// storage step in requestStorageAndSet then runs either at once or from
					// onActivityResult.
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_RINGTONE, position);
					}
				}
			}
				break;
			case CM_NOTIFICATION_SOUND_GROUP_ID: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_NOTIFICATION_SOUND, position);
					}
				}
			}
				break;
			case CM_ALARM_SOUND_GROUP_ID: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_ALARM_SOUND, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_ALARM_SOUND, position);
					}
				}
			}
				break;
			case CM_SHARE_GROUP_ID: {
				// Get text of selected track
				Intent intent = null;
				if (shareEnabled) {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							String listeningTo = getListeningToText(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
				break;
			// Download, then play. The play PendingIntent carries the track index, player type,
			// playlist id, manager prefix, an optional title and a second PendingIntent for the
			// manager's load intent. It is handed to a bound cache service through startDownload,
			// or otherwise to the service as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
			case CM_CACHE_PLAY_GROUP_ID: {
				// Download the track and play it when ready
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					// Live streams and items that are not downloadable are skipped without a
					// message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39277_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
						}
						Intent loadIntent = Audio39277_PlaylistManager.createLoadIntent(this, "Audio39277_playlist.json");
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// The play PendingIntent uses the first IdGenerator request code, and the
						// load intent's PendingIntent uses the next one.
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							trackEventName();
							getString(R.string.Audio39277_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39277");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
				break;
			case CM_CACHE_GROUP_ID: {
				// Download the track without playing it
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the same download is requested by intent,
						// with AUTOPLAY set to false.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
				break;
			// Cancelling a download works only while the cache service is bound. Otherwise the
			// item does nothing.
			case CM_CACHE_LOAD_GROUP_ID: {
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
				break;
			case CM_PLAY_GROUP_ID: {
				playTrack(position);
				trackEventName();
				getString(R.string.Audio39277_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39277");
			}
				break;
			case CM_PLAY_FROM_HERE_GROUP_ID: {
				playTrack(position);
				trackEventName();
				getString(R.string.Audio39277_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39277");
			}
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing. Other rows are ignored.
			case CM_GROUP_PAUSE_GROUP_ID: {
				if (audioService != null && currentPlaylist != null) {
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
				break;
			case CM_GROUP_STOP_GROUP_ID: {
				if (audioService != null && currentPlaylist != null) {
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
				break;
			// For the current track, reset seeks the player to 0 and clears the saved cache
			// progress. For any other row only the saved progress is cleared, which needs the
			// cache service. The rows are redrawn only if something was reset.
			case CM_GROUP_RESET_GROUP_ID: {
				if (audioService != null && currentPlaylist != null) {
					boolean reset = false;
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			// The cached copy is deleted through the bound service or, when none is bound, through
			// a DELETE intent.
			case CM_CACHE_DELETE_GROUP_ID: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			}
				break;
			default: {
		        return super.onContextItemSelected(item);
			}
		}
		
		// Every group listed above returns true, even when its guard skipped the action.
		return true;
	}

	private void requestStorageAndSet(int type, int index) {
		// The type and index are kept in fields because the permission result arrives later in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingRequestType = type;
		pendingTrackIndex = index;
		int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkPermission != PackageManager.PERMISSION_GRANTED) {
			// Permission not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier denial, a confirm dialog explains the request first. OK
				// requests again with the REQUEST_* type (1 to 3) as the request code, and cancel
				// or dismissal clears the pending values.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// YES
									ActivityCompat.requestPermissions(
											Audio39277.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// NO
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
						});
				return;
			} else {
				// No explanation needed
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
				return;
			}
		}
		
		// Permission granted
		switch (type) {
		// REQUEST_* codes map to TYPE_* values as 1 to 1, 2 to 2 and 3 to 4.
		case REQUEST_RINGTONE:
			startSetRingtoneService(index, TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION_SOUND:
			startSetRingtoneService(index, TYPE_NOTIFICATION_SOUND);
			break;
		case REQUEST_ALARM_SOUND:
			startSetRingtoneService(index, TYPE_ALARM_SOUND);
			break;
		}
		// The pending values are cleared once the set has started, whichever type ran.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			// Only the first result is checked, because each request asks for the one storage
			// permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
			}
			break;
		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, TYPE_ALARM_SOUND);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending values are cleared whatever the outcome, including for codes passed on to
		// super.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsAndSet(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		// OK opens the system write-settings screen for this package. Its result arrives in
		// onActivityResult with WRITE_SETTINGS_REQUEST, which moves on to the storage step.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// YES
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// NO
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
				});
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 (M) write access comes with the install, so true is returned. From M
		// on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The task and pending item are cleared on the calling thread right away, so a later
		// cancel of the progress dialog finds no task to cancel.
		trackInfoTask = null;
		pendingItem = null;
		// The dialog work is posted to the handler, which was created with the activity on the
		// main thread.
		if (handler != null) handler.post(new Runnable() {
			@Override
	        public void run() {
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
				String title = "";
				String shoutcast = "";
				String artist = "";
				String album = "";
				String year = "";
				String description = "";
				
				// ShoutcastInfo.empty() is compared by reference, so only that exact instance
				// counts as no metadata.
				if (info != null && info != ShoutcastInfo.empty()) {
					String br = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// Example: item title "Track 1" and song title "Intro" give "Track 1", two
						// line separators, then "Intro".
						title = item.title + br + br + info.getSongTitle();
					} else {
						title = item.title;
					}
					// A status of 0 shows offline, and any other value shows online. Listener
					// counts and bitrate follow, one per line, with no separator after the last.
					shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
					shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
					shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
					shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
					shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					title = item.title;
				}
				description = item.description;
				trackTitle = title;
				// Album, artist and year stay empty here, so onPrepareDialog hides those three
				// sections.
				trackAlbum = album;
				trackArtist = artist;
				trackYear = year;
				trackComment = shoutcast;
				trackDescription = description;
				// A new dialog starts at the top, and trackInfoRequested lets onPrepareDialog fill
				// the view.
				trackInfoScrollY = 0;
				trackInfoRequested = true;
				showDialog(DIALOG_TRACK_INFO);
				// The analytics label depends on isNewTrackInfo for the item's uri.
				if (isNewTrackInfo(item.uri)) {
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				} else {
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
	    });
	}

	/**
	 * The download listener's way into showTrackInfo.
	 */
	static void handleDownloadResult(Audio39277 activity, AudioItem item, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Forgets the finished track info task.
	 */
	static void resetTrackInfo(Audio39277 activity) {
		activity.trackInfoTask = null;
	}

	/**
	 * Shows a new track info dialog from its top.
	 */
	static void applyTrackInfo(Audio39277 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the item whose track info was being fetched.
	 */
	static void refreshTrackInfo(Audio39277 activity) {
		activity.pendingItem = null;
	}

	/**
	 * A null url never counts as new. Equality with lastBadUrl also counts as not new.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
				    public void onClick(DialogInterface dialog, int whichButton) {
			    		// OK and cancel both clear trackInfoRequested, so later saves record the
			    		// dialog as closed.
			    		trackInfoRequested = false;
				    }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoRequested = false;
					}
				})
				.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running task with interruption, forgets pendingItem and removes
			// the dialog. With no task running, the listener does nothing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, the ShoutcastInfo text and description) shows its
			// heading, divider and text when the text is non-empty. When the text is null or
			// empty, all three views are hidden.
			if (trackInfoRequested && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						// An empty or null title shows track_has_no_title instead.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackComment != null && trackComment.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackComment);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out. It is restored only when there is a description, using the
							// restored offset or 0 for a new dialog.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}						
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			// This runs on every show of the progress dialog, so each show starts a new fetch for
			// pendingItem.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				boolean urlIsStream = item.type.isLiveStream();
				// A live stream whose uri is null or equals lastBadUrl skips the fetch and shows
				// basic info at once with ShoutcastInfo.empty().
				if (urlIsStream) {
					// Stream
					if (isNewTrackInfo(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio39277$16(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					Audio39277$17 callback = new Audio39277$17(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
				            // Load the audio file
				            String fileName = item.uri;
				            // Assets may sit in the playlist's folder. Folder "audio" with uri
				            // "1.mp3" opens "audio/1.mp3", and a null or empty folder opens the
				            // uri as it is.
				            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
				            if (folder != null && !"".equals(folder)) {
					            fileName = folder + "/" + fileName;
				            }
				            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
				        } catch (IOException e) {
				            // If the asset cannot be opened, the task and pending item are cleared
				            // and the failure is posted to the main thread instead of a task being
				            // started.
				            e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Audio39277$18(this, item));
				        }
					} else {
						// Items that are neither streams nor assets go to FileInfoTask with their
						// uri.
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item, for example after a cancel, the progress dialog is
				// closed and the failure is shown.
				if (handler != null) handler.post(new Audio39277$19(this));
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case WRITE_SETTINGS_REQUEST:
			// On return from the system screen the permission is checked again instead of relying
			// on resultCode. If access was granted and a request is pending, the storage step runs
			// next.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStorageAndSet(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean hasTelephony() {
		boolean exists = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only a TelephonyManager reporting PHONE_TYPE_NONE gives false. For example, a device
		// with no phone radio returns false, and a null manager returns true.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			exists = false;
		} else {
			// Either it exists or we couldn't determine if it did, so default to true.
			exists = true;
		}
		return exists;
	}
	
	private void startSetRingtoneService(int position, int type) {
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage. Otherwise the message names the sound
		// type through getRingtoneTypeName.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
				if (audioItem != null) {
					boolean isStream = audioItem.type.isLiveStream();
					// Checks run in order: a live stream is refused, then a ringtone on a device
					// without telephony. Notification and alarm sounds pass that second check.
					if (isStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == TYPE_RINGTONE){
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the TYPE_* value, and
						// reports through the RINGTONE_SET or ERROR broadcasts registered in
						// onStart.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// We can't read the media
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int type) {
		String typeString = null;
		// Only TYPE_RINGTONE (1), TYPE_NOTIFICATION_SOUND (2) and TYPE_ALARM_SOUND (4) are valid.
		// Any other value, such as 3, throws.
		switch (type) {
		case TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case TYPE_NOTIFICATION_SOUND:
			typeString = getString(R.string.notification_sound);
			break;
		case TYPE_ALARM_SOUND:
			typeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	private String getListeningToText(AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Track 1" with album "A", no artist and year "C" gives "Track 1
				// (A, C)". With artist "B" only it gives "Track 1 (B)". With none of the three the
				// title stays bare.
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
				// Remote items also get a space and their uri appended.
				boolean shareable = audioItem.isRemote();
				if (shareable) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				listeningTo = title;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				listeningTo = audioItem.uri;
			}
		}
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands currentPlaylist to the service and plays its current index, or 0
				// without a playlist. Unlike playTrack, it does not turn off auto resume.
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
				// Send play command to service
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				startService(intent);
				trackEventName();
				getString(R.string.Audio39277_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39277");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Toggle pause state
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				// Stop play
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, prev and next are service commands. Otherwise
			// only the local current index moves and the rows are redrawn, without playback
			// starting.
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (isCurrentPlaylist) {
				// Prev track command to the audio service
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (isCurrentPlaylist) {
				// Next track command to the audio service
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle state
			Playlist.ShuffleMode mode = getShuffleMode();
			// SEQUENTIAL toggles to SHUFFLE, and any other mode goes back to SEQUENTIAL, each with
			// a toast.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				// Change to shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Change to sequential mode
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Toggle repeat state
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
			// each step.
			switch (mode) {
				case OFF:
					// Change to "repeat current track" mode
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Change to "repeat all tracks" mode
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Turn repeat off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * The animation is the refresh item's expanded action view. Before the menu exists the request
	 * is remembered in startProgressWhenReady, and onCreateOptionsMenu starts it then.
	 */
	private void startRefresh() {
		// Show the refresh animation
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
        	// Can't show progress until the menu item
        	// is accessible
        	startProgressWhenReady = true;
        }
	}

	/**
	 * Clears the remembered request too, so a menu built later does not start an old animation.
	 */
	private void stopRefresh() {
		// Hide the refresh animation
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi() {
		// Update current track text and seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// All updates depend on the seek bar view. If the layout has no seek bar, nothing here
		// changes.
		if (seekBar != null) {
			// The controls are live only while the bound service is playing or paused on this same
			// playlist.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// The service is playing or paused
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Has a service-based player instance
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view has been looked
					// up yet, or the text is null or no_track. Other text, such as an error
					// message, is kept.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Update the seek bar and current time
					int pos = audioService.getPosition();
					// A value of -1 from getPosition or getDuration shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					// Update the total time
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// While playing, progressRunnable updates the bar once a second and posts
						// itself again.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					// No player instance
					seekBar.setProgress(0);
				}
				// A new listener is set on every call. Only user drags seek, and only while this
				// playlist plays, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Nothing is playing or paused
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();
				
				// Set the list to the "stop" state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. On NOT_LOADED this activity
	 * starts an expansion instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.LOAD", null, this, Audio39277_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39277_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist() {
		// Save the current state
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.SAVE", null, this, Audio39277_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39277_playlist.json");
		// The playlist goes through the manager's static slot, so it is set before the service
		// starts. The PLAYLIST_SAVED reply needs no handling here.
		Audio39277_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingOrPaused;
		// One of play and pause is shown: pause while playing this playlist, play otherwise,
		// including while another playlist plays.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			playingOrPaused = true;
		} else {
			playingOrPaused = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingOrPaused) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingOrPaused) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only recolors the current drawable with the active color. The other cases
			// restore the shuffle drawable with the inactive color.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF uses the inactive color. ALL_TRACKS and ONE_TRACK use the active color, and
			// ONE_TRACK has its own repeat-one drawable.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created once and reused, with its text replaced on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTotalTimeText(String time) {
		// The view is looked up once and cached. onStop drops only trackTitleView and seekBar, not
		// the time views.
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText mirrors the shown title and is saved in the bundle. Other code compares it
		// with no_track to detect the empty state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void startTimeBlink() {
		// Stops the blink timer and makes the current time visible. It needs timeCurrentView,
		// which setCurrentTimeText looks up.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Checks whether the given cached file exists on disk
	private boolean cacheFileExists(String fileName) {
		// False when no cache service is bound or the name is null or empty. Otherwise the service
		// maps the name to a path, and the file system decides.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Hands the given playlist to the audio service, keeping the playing track selected
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens without a bound service and a playlist. If the service already holds
		// another playlist that is not the same playlist, the method returns before handing
		// anything over.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service's playlist is not currentPlaylist but is the same playlist, the
				// new playlist's index is pointed at the playing track. The service's own index is
				// used if it still names that item; otherwise the track is looked up by item, then
				// by uri.
				if (!servicePlaylist.matches((Object)currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null) {
							index = playlist.indexOf(playingTrack);
							if (index == -1) {
								index = playlist.indexOfUri(playingTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist before the service
				// receives it.
				playlist.playbackState = audioService.getState();
			}
			// The service switches to the new playlist object and its retry count starts again.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean beginUiSync() {
		return true;
	}

	private static boolean endUiSync() {
		return false;
	}

	private static boolean noteTitleChange() {
		return true;
	}

	/**
	 * Returns false, so setAutoResume(noteCacheChange()) turns auto resume off.
	 */
	private static boolean noteCacheChange() {
		return false;
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Ids for the managed dialogs. Other ids go to the base activity in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Permission request codes, also stored in pendingRequestType.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Values sent to SetRingtoneService. The alarm value is 4, so TYPE_* differs from REQUEST_*
	 * for alarms.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	/**
	 * -1 is passed to ListNames.getName when sharing has no track text.
	 */
	int selectedIndex = -1;

	/**
	 * -1 means no sound-setting request is pending. Both fields are set and cleared together.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
    
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Compared in isNewTrackInfo. volatile makes a write on one thread visible to readers on
     * another.
     */
    volatile String lastBadUrl;
    private MetadataLoader metadataLoader;
    
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be filled. It is saved as ShowingTrackInfo and
	 * cleared by the dialog's OK and cancel.
	 */
	boolean trackInfoRequested;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
    
	private LocalBroadcastManager broadcastManager;
	private Playlist currentPlaylist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private String statusText;
	
	private Toast toast = null;
    
    private int activeColor = 0xDFFFFFFF; //light
    private int inactiveColor = 0xDFFFFFFF; //light
    private int controlsColor;
	
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
    private boolean playlistExpandable;
    
    AudioItem pendingItem;
    
    private final Handler handler = new Handler();
    
    /**
     * Context menu group ids name the action, while the item id carries the row position.
     */
    private static final int CM_RINGTONE_GROUP_ID = 1;
    private static final int CM_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int CM_ALARM_SOUND_GROUP_ID = 3;
    private static final int CM_SHARE_GROUP_ID = 4;
    private static final int CM_TRACK_INFO_GROUP_ID = 6;
    private static final int CM_CACHE_PLAY_GROUP_ID = 11;
    private static final int CM_CACHE_GROUP_ID = 12;
    private static final int CM_CACHE_LOAD_GROUP_ID = 13;
    private static final int CM_PLAY_GROUP_ID = 14;
    private static final int CM_PLAY_FROM_HERE_GROUP_ID = 15;
    private static final int CM_GROUP_PAUSE_GROUP_ID = 16;
    private static final int CM_GROUP_STOP_GROUP_ID = 17;
    private static final int CM_GROUP_RESET_GROUP_ID = 18;
    private static final int CM_CACHE_DELETE_GROUP_ID = 19;

	private boolean autoPlayFirst;
    /**
     * -1 means no requested track. refreshList or onServiceConnected uses a set value up and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
	private boolean retaining;
    /**
     * Scroll offset of the track info text, restored from the bundle and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackComment;
    String trackDescription;
    TrackInfoTask trackInfoTask;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			// serviceBound becomes true only here, once the connection is made.
			serviceBound = true;
			updatePlaybackUi();
			endUiSync();
			
			// A service paused on this playlist brings back the blinking time display.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that isSamePlaylist replaces the local one, so its
				// index and order carry over to the rows. An empty or missing one receives
				// currentPlaylist instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the state that has already been restored
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(noteCacheChange());
						noteCacheChange();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service playlist is empty. Hand it the current playlist.
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoResume(noteCacheChange());
				}
				noteCacheChange();
				
				// Same auto play rule as refreshList. autoPlayFirst starts track 0 without that
				// check.
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// Same rule as in refreshList: playback of this playlist is never interrupted.
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			// Make sure correct state icons are showing
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// changeFile runs first and mergeAndDelete second, on the service returned by the
			// binder.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio39277_cache.dat");
			noteCacheChange();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			metadataLoader = null;
			noteCacheChange();
		}
	};
    
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    
    // Timer for current time text blink
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// Each tick flips visibility, so the current time blinks at the timer's period.
				// startTimeBlink stops the timer and leaves the text visible.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Toggle the mode
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	
	private int lastRotation = -1;
	
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if( audioService != null ) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// The runnable posts itself again one second later only while playing. A pause
					// or stop ends the loop until updatePlaybackUi posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				endUiSync();
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			// Broadcasts are dropped unless the service is playing this playlist, so playback of
			// another playlist does not change this screen.
			String action = intent.getAction();
			
			// Abort unless playing current playlist
			if (!isPlayingCurrentPlaylist()) return;
			
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0); 
				// valueOf throws if the state extra is null or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows pause as if playing, shows the time steadily and resets
					// progress to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets progress and clears the title unless it already shows
					// no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						startTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Update the ui for accuracy
						beginUiSync();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					// Paused shows play and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when missing.
					int res = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(res);
					setCurrentTimeText(TimeFormatter.format(res));
				} else {
					endUiSync();
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				noteTitleChange();
				// Get the track name
				String trackName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. When the text is non-empty but the
				// service is stopped and the current title is not no_track, the title is cleared
				// to empty instead.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Clear the text while stopped
					trackName = "";
				}
				setTrackTitle(trackName);
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
				// An error occurred trying to play the track. Display the error.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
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
			
			// current is computed before currentPlaylist is replaced. It is true with no service,
			// with a service that has no playlist, or with one whose playlist isSamePlaylist as
			// the old currentPlaylist.
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service's playlist should be replaced by the loaded one
				boolean current = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				
				// Save state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Load the playlist
				Playlist newPlaylist = Audio39277_PlaylistManager.getCurrentPlaylist();
				// The modes were read before the swap, since getRepeatMode and getShuffleMode fall
				// back on currentPlaylist, and are copied onto the loaded playlist.
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					// Update the audio service's loaded playlist
					syncServicePlaylist(currentPlaylist);
					
					refreshList();
					updateModeIcons();
					// The loaded list is saved straight back, now carrying the current modes.
					savePlaylist();

					// Restore the service's playlist so prev/next work
					if (current) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					
					// Update the UI
					beginUiSync();
					updatePlaybackUi();
					endUiSync();
					
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
					noteCacheChange();
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as for LOADED: computed against the old currentPlaylist before the
				// expanded list replaces it. Unlike LOADED, the expanded list is not saved here
				// and the playback controls are not refreshed.
				boolean restoreServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				// Update playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Load the playlist
				Playlist playlistExpanded = Audio39277_PlaylistManager.getCurrentPlaylist();
				if (playlistExpanded != null) {
					currentPlaylist = playlistExpanded;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					// Update the audio service's loaded playlist
					syncServicePlaylist(currentPlaylist);
					
					refreshList();
					updateModeIcons();

					// Restore the service's playlist so prev/next work
					if (restoreServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					noteCacheChange();
				}
				
				// Hide the refresh animation
				stopRefresh();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS names a PlaylistStatus. Only ERROR_EXPANDING needs action, which ends the
				// refresh animation.
				String stringStatus = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Hide the refresh animation
						stopRefresh();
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
			noteCacheChange();
		}
	}

	/**
	 * Synchronizes the cache data set and then updates the UI
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean shouldUpdate = false;

			// Get the current playlist
			Playlist playlist = currentPlaylist;
			
			// The task runs off the main thread and reads currentPlaylist and both services
			// directly. Nothing happens unless both the playlist and the cache service exist, and
			// cancellation is checked once per track.
			if (playlist != null && audioCacheService != null) {
				// Internal cache service settings
				boolean isEnabled = CacheSettings.isCacheEnabled();
				boolean canStartQueued = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					// The service is started
					boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

					// Get the currently playing item
					AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					// Get total number of tracks
					int size = currentPlaylist.size();

					// Loop through tracks
					for (int ix = 0; ix < size && !isCancelled(); ix++) {
						AudioItem item = currentPlaylist.getItem(ix);
						if (item == null) continue;
						
						String fromUrl = item.uri;
						// isSameAs is tested against AudioItem.empty() when another playlist is
						// playing.
						boolean isPlayingCurrentItem = item.isSameAs(currentItem);
						if (audioCacheService.isTracked(fromUrl)) {
							// The item has an in-memory CacheItem instance
							CacheItem cacheItem = audioCacheService.getCacheItem(fromUrl);
	
							// A cached row is unflagged when caching is off or its file is gone. A
							// DOWNLOADED row not yet flagged becomes cached if its file exists;
							// otherwise its state resets to NONE.
							if (cacheItem.cached) {
								if (!(isEnabled && cacheFileExists(cacheItem.fileName))) {
									audioCacheService.setFlag(fromUrl, false);
									shouldUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isEnabled && cacheFileExists(cacheItem.fileName)) {
									audioCacheService.setFlag(fromUrl, true);
								} else {
									audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
								}
								shouldUpdate = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items start downloading only when auto download is on and the
							// item is a downloadable non-stream. Rows left PLAYING or STREAMING
							// that are no longer current become STOPPED.
							if (canStartQueued && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingCurrentPlaylist || !isPlayingCurrentItem)) {
								// A different item is now playing
								audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
								shouldUpdate = true;
							}
						}
						
						// Reflect the playback state of the current item
						if (isPlayingCurrentPlaylist && isPlayingCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setStatus(fromUrl, CacheItem.CacheState.PLAYING);
								}
								shouldUpdate = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(fromUrl, CacheItem.CacheState.PAUSED);
								shouldUpdate = true;
							}
						}
					}
				} else {
					// The service isn't bound/started

					// Get total number of tracks
					int size = currentPlaylist.size();

					// Loop through tracks
					for (int ix = 0; ix < size && !isCancelled(); ix++) {
						AudioItem item = currentPlaylist.getItem(ix);
						if (item == null) continue;
						
						String fromUrl = item.uri;
						if (audioCacheService.isTracked(fromUrl)) {
							// The item has an in-memory CacheItem instance
							CacheItem cacheItem = audioCacheService.getCacheItem(fromUrl);
	
							// Without the audio service only the cached flag and the DOWNLOADED
							// state are brought in line. Playback states stay as they are.
							if (cacheItem.cached) {
								if (isEnabled && cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setFlag(fromUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isEnabled && cacheFileExists(cacheItem.fileName)) {
									audioCacheService.setFlag(fromUrl, true);
								} else {
									audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
								}
							}
							shouldUpdate = true;
						}
					}
				}
			} else if (currentPlaylist != null) {
				AudioCacheService service = audioCacheService;
			}
			
			// shouldUpdate tells onPostExecute whether any state changed and the rows need
			// redrawing.
			return new Boolean(shouldUpdate);
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task does not touch the list, even if it finished its loop.
			if (isCancelled()) return;
			
			if (result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

}
