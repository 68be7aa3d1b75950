/*
 * Audio player screen that lists a playlist's tracks in a RecyclerView under play, pause, seek,
 * previous, next, shuffle and repeat controls, and drives playback by sending action intents to a
 * bound AudioService. The playlist is either built at once from resource arrays or loaded and
 * expanded in the background by Audio39306_PlaylistManager, whose local broadcasts replace the
 * playlist field and pass it on to the service. Service broadcasts update the seek bar, time
 * labels, title and play/pause buttons, but only while the service is playing this screen's
 * playlist. Shuffle and repeat modes are stored in named shared preferences, and those stored
 * values take priority over the playlist's own fields. The service binding and the three broadcast
 * receivers are set up in onStart and torn down in onStop, so UI updates only arrive while the
 * screen is started.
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
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.RepeatMode;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity for row clicks and row context menus, and the control
 * buttons send their clicks to onClick, so all user input ends up in the handlers below.
 */
public class Audio39306 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Decides whether the default theme is used
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private static boolean initialFlag = true;

    /**
     * Obtained in onCreate; every receiver here is registered and unregistered through it, so only
     * broadcasts sent inside this app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by applyColors when a real toolbar color arrives (anything but -1), then painted
     * onto the inflated music controls container.
     */
    private int toolbarBackgroundColor;

    /**
     * True if the playlist is expandable
     */
    private boolean playlistExpandable;

    /**
     * If true, plays the first track once the playlist view is refreshed
     */
    private boolean autoPlayPending;

    /**
     * True while the instance is being retained for a configuration change
     */
    private boolean retainingInstance;

    /**
     * If true, we are viewing the track info dialog
     */
    boolean showingTrackInfo;

    /**
     * Audio playlist
     */
    private Playlist playlist;

    /**
     * The plain text content description of the track showing the track info dialog
     */
    String trackInfoDescription;

    /**
     * The view object for the track info dialog
     */
    private View trackInfoView;

    /**
     * Track info dialog's scroll position
     */
    int trackInfoScrollY;

    /**
     * The plain text title of the track showing the track info dialog
     */
    String trackInfoTitle;

    /**
     * Filled by setTrackInfo and restored from the saved Bundle; onPrepareDialog hides the
     * matching dialog section whenever one of these is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * The shoutcast metadata text for the track showing the track info dialog
     */
    String trackInfoShoutcast;

    /**
     * The playlist item whose track info is being loaded
     */
    AudioItem pendingAudioItem;

    /**
     * The task that is loading the track info
     */
    TrackInfoTask infoTask;

    /**
     * Cleared when the cache service disconnects, together with audioCacheBound.
     */
    private MetadataLoader cacheObserver;

    /**
     * Compared with a track's uri by isNewTrackInfo; when they are equal, the live-stream lookup
     * is skipped and an empty ShoutcastInfo is shown. Saved and restored under "LastBad7Html" so
     * this survives recreation.
     */
    volatile String lastBadHtml;

    /**
     * Passed to ListNames.getName to build the fallback "listening to" share text when no track
     * text is available.
     */
    int lastRotation = -1;

    /**
     * Display rotation when the activity was created
     */
    private int displayRotation = -1;

    /**
     * Track to play automatically, or -1
     */
    private int autoPlayTrack = -1;

    /**
     * The request code of the permission we are waiting to see if the user accepts or denies
     */
    private int pendingPermissionRequestCode = -1;

    /**
     * The track index that was used to display the permission dialog and that should be processed
     * if the permission is granted
     */
    private int pendingPermissionTrack = -1;

    /**
     * Type of player to use
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast instance for status messages.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors during onCreate. primaryColor tints the transport buttons, time
     * labels and title, and marks an active shuffle or repeat indicator; secondaryColor tints
     * those indicators when inactive.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Reference to AudioService
     */
    private AudioService audioService;

    /**
     * True if the service connection is established
     */
    private boolean serviceBound = false;

    /**
     * True if we've already requested to bind to the service
     */
    private boolean bindRequested = false;

    /**
     * List of the playlist tracks
     */
    protected RecyclerView recyclerView;

    /**
     * Created in onCreate. refreshPlaylistView scrolls it to the stored "listIndex", and
     * savePlaylistState reads the first fully visible row back into that key.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Whether to allow playing tracks as a ringtone
     */
    private boolean ringtoneEnabled = false;

    /**
     * Whether to allow playing tracks as a notification sound
     */
    private boolean notificationSoundEnabled = false;

    /**
     * Whether to allow playing tracks as an alarm sound
     */
    private boolean alarmSoundEnabled = false;

    /**
     * Whether to allow the share context menu item
     */
    private boolean shareEnabled = true;

    /**
     * Whether to allow the share menu item
     */
    private boolean shareMenuVisible = true;

    /**
     * Progress bar showing elapsed playing time
     */
    private SeekBar seekBar;

    /**
     * Displays the current play position.
     */
    private TextView currentTimeView;

    /**
     * Displays the total time being streamed or file length.
     */
    private TextView totalTimeView;

    /**
     * Displays the title of the track playing
     */
    private TextView trackTitleView;

    /**
     * Play and pause buttons
     */
    private ImageButton playButton;
    /**
     * Play and pause occupy the same slot: updatePlayPauseButtons always shows exactly one of them
     * when both views exist. Both fields are looked up lazily and reused.
     */
    private ImageButton pauseButton;

    /**
     * If true, a progress indicator (spinning wheel) should be running after activating the action
     * but before we know the action is ready
     */
    private boolean startProgressWhenReady;

    /**
     * If true, the refresh menu item is shown
     */
    private boolean needRefreshAction;

    /**
     * The Refresh menu item, if present
     */
    private MenuItem refreshMenuItem;

    /**
     * Information about the service state
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives event that the ringtone has been set
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives event that the playlist has been loaded or expanded
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reference to the asynchronous task that is performing initialization relating to audio cache
     * status
     */
    private PlaylistLoadTask playlistLoadTask;

    /**
     * Reference to AudioCacheService
     */
    private AudioCacheService audioCacheService;

    /**
     * True if a connection to the cache service is established
     */
    private boolean audioCacheBound;

    /**
     * Whether the current time view is shown on the next blink
     */
    private boolean blinkVisible = false;

    /**
     * The UI thread handler
     */
    private final Handler uiHandler = new Handler();

    /**
     * Blinks the current time view
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        // Each tick applies the current blinkVisible value and then flips it, so the current-time
        // label alternates between shown and hidden until stopTimeBlink shows it for good.
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTimeText, so it can still be null on the
            // first ticks.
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
     * Displays the current play position.
     */
    private void setCurrentTimeText(String text) {
        // View references are cached after the first successful lookup; onStop clears
        // trackTitleView and seekBar, but not this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The current playing status
     */
    private String statusText;

    /**
     * Display the current play position in the UI
     */
    private Runnable progressRunnable = new Runnable() {

        // Works as a self-rescheduling poll: each run reads the position from the service and
        // posts itself again after 1000 ms only while isPlaying() is true, so the chain ends by
        // itself once playback stops or pauses.
        @Override
        public void run() {
            // Without a service or a seek bar the chain stops here and is only restarted by a
            // later updatePlaybackUi call.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service is treated as unknown and shown as "0:00"
                    // instead of being formatted.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // Current position is unknown
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Song is playing, check playback progress in 1 second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Displays the total time being streamed or file length.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Displays the title of the track playing
     */
    private void setTrackTitleText(String text) {
        // Stored before the view lookup so onSaveInstanceState keeps the text even when the view
        // is missing; other handlers compare this field with the no_track string to decide whether
        // a real title is shown.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinking of the current time and shows it
     */
    private void stopTimeBlink() {
        // The label must be made visible again because the blink timer may have stopped on an
        // invisible phase.
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time
     */
    private void startTimeBlink() {
        // Any label lookup is left to setCurrentTimeText; the blink runnable skips its ticks while
        // the label is still null.
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Resets the seek bar and the current time
     */
    private void resetProgress() {
        // The seek bar field may have been cleared by onStop, so it is looked up again before
        // resetting to 0.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows a toast message
     *
     * @param message status message
     */
    private void showStatusToast(String message) {
        // Null or empty messages show nothing. One Toast instance is reused, so a quick series of
        // mode changes replaces the visible text instead of queuing one toast per change.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles events to controls the playing state of the StreamPlayer
     */
    @Override
    public void onClick(View v) {
        // A null view or an unknown id does nothing. Each action is handed to the service as an
        // intent built from its own action strings, so the service carries out the play, pause and
        // stop logic.
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service first and resets its retry count,
                // then starts it with the play action and the playlist's current index.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for index 0. The player type extra is
                    // always 0 here.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio39306");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are silently ignored until the service connection has delivered
                // audioService.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local playlist cursor moves, and the list is redrawn
                // so the highlighted row follows it.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                // Mirrors the previous button; the local advance is tagged MANUAL so the playlist
                // can tell user skips from automatic advances.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences through getPlaylistMode, so the toggle
                // always flips between SHUFFLE and SEQUENTIAL and stores the new value.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // that names the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Activates the refresh indicator
     */
    private void showRefreshItem() {
        // Before onCreateOptionsMenu has run there is no menu item, so the request is remembered
        // in startProgressWhenReady and the indicator is expanded once the menu is built.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Deactivates the refresh indicator
     */
    private void hideRefreshItem() {
        // The pending flag is cleared even with no menu item, so a later menu creation does not
        // show a spinner that is no longer wanted.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the UI elements
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the cached field.
        // There are two outcomes: an idle layout when this playlist is not the one playing, or a
        // full sync from the service state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Covers a missing service and a service that is playing another playlist; in both
            // cases the controls are disabled and reset, and the title shows no_track.
            if ((audioService == null) || (isCurrentPlaylistPlaying() == false)) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                // The list is redrawn so no row keeps a playing marker from an earlier state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // With no current track the bar stays at 0 and its maximum keeps its previous
                // value.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is only written when no real title is shown yet, so a
                    // title or error message set by a broadcast is not overwritten on every
                    // refresh.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // Current position is unknown
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 is treated as unknown and shown as "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        // Total time is unknown
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress poll; it keeps running only while the service
                    // reports that it is playing.
                    if (audioService.isPlaying()) {
                        // Song is playing, check playback progress in 1 second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Current track is unknown
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags are acted on
                // (fromUser), so setProgress calls from the poll never cause a seek back into the
                // service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // The service seeks only when it is playing this playlist; otherwise the
                        // drag just moves the time label.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        // do nothing
                    }
                });

                // The buttons follow the live playing flag, after the seek bar range and labels
                // are set.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Loads the playlist asynchronously and auto-refreshes if needed
     */
    private void loadPlaylistAsync(long milliseconds) {
        // Asks the playlist manager service to load the stored "Audio39306_playlist.json", passing
        // the maximum accepted age in milliseconds (onCreate passes 86400000, one day, or 0 while
        // track info is pending). The outcome comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.action.LOAD",
                null, this, Audio39306_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39306_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    /**
     * Saves the current playlist asynchronously
     */
    private void savePlaylistAsync() {
        // The playlist is not put into the intent. It is handed over through the manager's static
        // setCurrentPlaylist, so that call must come before startService.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.action.SAVE",
                null, this, Audio39306_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39306_playlist.json");
        Audio39306_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the play and pause buttons' visibility
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the caller reports playing and the service is playing
        // this screen's playlist; if another playlist is playing, this screen keeps showing play.
        boolean thisPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle indicator to the specified mode
     *
     * @param mode new shuffle mode
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        // SHUFFLE only changes the tint and keeps whatever icon is set, while SEQUENTIAL also
        // resets the icon before tinting it with the inactive secondary color.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator to the specified mode
     *
     * @param mode new repeat mode
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon and the other modes use the plain repeat icon. Both
        // active modes end up tinted primaryColor, and OFF is tinted secondaryColor.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates both mode indicators from the current settings
     */
    private void updateModeIndicators() {
        // Both getters read the stored preference first, so the indicators show the persisted
        // modes even before a playlist or service exists.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Receives events from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives progress events from playing audio
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
         * TRACK_CHANGED and ERROR. Every broadcast is dropped unless the service is playing this
         * screen's playlist, so playback started from another playlist never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // The state name comes straight from the extra; an unknown name makes Enum.valueOf
                // throw IllegalArgumentException, and a missing one makes it throw
                // NullPointerException.
                PlaybackState state = PlaybackState.valueOf(name);
                switch (state) {
                    // On stop, a real title is blanked to "", while a title that already shows
                    // no_track is kept.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    }
                    break;

                    // The pause button appears as soon as preparation starts, before any audio
                    // plays, and the progress is reset for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // updatePlaybackUi reloads duration, position and title and restarts the
                    // one-second progress poll.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break;

                    // Pausing leaves the position in place and makes the current-time label blink
                    // until playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                    }
                    break;

                    default:
                        break;
                }

                // Every state change, including states the switch does not handle, redraws the
                // rows so each row's play state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar and the label to 0.
                    int progress = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and a real title is already shown, which matches what the Stopped case
                // does.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == PlaybackState.Stopped) && (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title; a null message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Defines callbacks for audioService binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Called by Android to provide the IBinder object for the service
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the audioService instance from the IBinder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The service instance is taken from the binder's serviceRef; code below checks
            // audioService for null before using it.
            serviceBound = true;

            // Update the user interface from the audioService state
            updatePlaybackUi();
            // A paused service playing this playlist gets the blinking time label straight after
            // the UI refresh.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == PlaybackState.Paused)) {
                startTimeBlink();
            }

            // If the service already holds a non-empty playlist that is the same as this one, this
            // screen adopts the service's instance, so both share one current index and one state.
            // If the service holds no playlist, it is given this one. A different playlist in the
            // service is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the playlist
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track from the launch intent wins over the generic pending autoplay, which
                // always starts track 0. Both are cleared so a later reconnection does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when no playlist exists yet, so the indicators always reflect the stored
            // modes after binding.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps the old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for audioCacheService binding
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service and marks it bound, then makes two calls in a fixed order:
            // changeFile with "audio_cache.dat", then mergeAndDelete with "Audio39306_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39306_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Returns the preferences to use
     */
    private SharedPreferences getPrefs() {
        // A named prefs file with MODE_PRIVATE. It is separate from the activity's own
        // getPreferences() file, which holds listIndex and playerState.
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode
     *
     * @param repeatMode    Repeat mode to set
     * @param toastMessage  Message to display as a toast
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // Writes the mode to the service, to the local playlist and to the indicator, then commits
        // it synchronously to preferences, which getRepeatMode reads first. Menu selections pass
        // null to skip the toast.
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

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showStatusToast(toastMessage);
            }
        }
    }

    /**
     * Sets the playlist mode
     *
     * @param playlistMode  Play mode to set
     * @param statusMessage Message to display as a toast
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String statusMessage) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
        // reshuffled only when its order differs from the local one; when both are the same
        // object, as after onServiceConnected adopts the service instance, the order already
        // matches and a second shuffle is avoided.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !(servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null) {
            if (statusMessage.length() > 0) {
                showStatusToast(statusMessage);
            }
        }
    }

    /**
     * Returns the play mode to use when setting up the player
     */
    private RepeatMode getRepeatMode() {
        // Whenever a preferences object exists, the stored name decides the mode, with OFF as the
        // default for a missing key. The playlist, service and OFF fallbacks only apply when there
        // is no preferences object. A stored name that is not a RepeatMode constant makes valueOf
        // throw.
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(value);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the playlist mode to use when setting up the player
     */
    private ShuffleMode getPlaylistMode() {
        // Same order as getRepeatMode: the stored "PLAYLIST_MODE" name, with SEQUENTIAL as the
        // default for a missing key; then the playlist field, the service, and finally SEQUENTIAL.
        ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(value);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Creates menu options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with its icon when shareMenuVisible is set,
        // and removed otherwise. The refresh item is kept only for an expandable playlist; a
        // spinner requested earlier by showRefreshItem is expanded now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and the menu are handed to the base class's createOptionsMenu so it can add
        // its own items.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Updates the menu items in preparation for the menu being opened
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries always match the stored
        // shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = submenu.findItem((getPlaylistMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subItem;
                RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode without a case below checks the off entry.
                int resId = R.id.repeat_mode_off;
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
                subItem = submenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu options selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Refresh stores the list scroll position and then asks the manager to rebuild the
        // playlist from the resource arrays; the refresh spinner stays up until PLAYLIST_EXPANDED
        // or an expansion error arrives.
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio39306");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a playlist exists; without one, handled stays false
            // and the item goes to the base class.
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

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Share text is chosen in order: the service's now-playing title plus the uri of a
            // remote current item; otherwise the local playlist's current item; otherwise a
            // generic "listening to" text built from ListNames.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is treated as having no title, so the
                    // share text never says "listening to" followed by that placeholder.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListNames.getName(this, lastRotation));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Queries the audio services to determine if the current playlist is the one playing
     */
    private boolean isCurrentPlaylistPlaying() {
        // False when either the service or the playlist is missing; otherwise isSamePlaylist
        // decides whether the service's playlist is this screen's.
        boolean isMatch = false;

        if ((audioService != null) && (playlist != null)) {
            isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isMatch;
    }

    /**
     * Creates context menu items for the selected list item view
     *
     * @param menu     Context menu
     * @param position Index of list item that is in context
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id carries the row position, which
        // onContextItemSelected reads back. Positions outside the playlist add no entries at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog and is only offered when the row has an
                // item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry needs both the feature flag and a device with telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles context menu item selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id picks the action and the item id is the row position set by
        // onCreateItemContextMenu.
        boolean handled = true;

        int position = menuItem.getItemId();
        // Position -1 means the entry was not created with a row position, so the base class
        // handles it.
        if (position == -1) {
            // Adapter information is missing
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                // The ringtone, notification and alarm entries share one flow: without system
                // write-settings permission the user is first sent to the settings screen (result
                // code 50), and onActivityResult then resumes with the storage check in
                // checkRingtonePermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, position);
                    } else {
                        checkWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, position);
                    } else {
                        checkWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, position);
                    } else {
                        checkWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // The intent stays null when the playlist or the item is missing, in which
                    // case only an error toast is shown.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ListNames.getName(this, lastRotation));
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

            case 6:
                // Track info
                if (playlist != null) {
                    // Storing the item before showDialog(3) matters: onPrepareDialog for the
                    // progress dialog reads pendingAudioItem to choose which lookup to start.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-and-play: a play intent is wrapped in a PendingIntent that the
                        // cache service can fire once the download completes. Each PendingIntent
                        // gets its own IdGenerator request code so they do not collide with other
                        // pending intents.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        // The play intent names the playlist id, the manager's action prefix, the
                        // track index and the title, and embeds a second PendingIntent that
                        // reloads "Audio39306_playlist.json".
                        Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39306_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio39306_PlaylistManager.createLoadIntent(this, "Audio39306_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set and the same PendingIntent starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio39306");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    // Download only: live streams and items that are not downloadable are skipped,
                    // and the intent path sets AUTOPLAY to false.
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                playTrack(position);
                Analytics.trackEvent("Audio", "Play", "Audio39306");
                break;

            case 15:
                playTrack(position);
                Analytics.trackEvent("Audio", "Play", "Audio39306");
                break;

            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Reset the play position
                if ((audioService != null) && (playlist != null)) {
                    // Resetting the current playing track also seeks the service to 0. For other
                    // rows only the stored progress is cleared, which needs the cache service; the
                    // list is redrawn only when something changed.
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Deletion goes directly through a bound cache service, or otherwise through a
                    // DELETE intent carrying the uri.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }

        return handled;
    }

    /**
     * Play the selected track immediately
     *
     * @param position Index of track to play in the current playlist
     */
    private void playTrack(int position) {
        // The playlist's current index moves even when nothing ends up playing, because the item
        // is taken from the adapter afterwards and a missing adapter or item stops here.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            // Playback requires a connected service. The playlist is handed over before the play
            // intent so the index refers to this playlist; the intent carries no player type
            // extra.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitleText look the view up
                // again.
                trackTitleView = null;
                // If the service is not bound yet, it is bound with the same intent;
                // onServiceConnected then refreshes the UI, otherwise the UI is refreshed at once.
                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Plays the clicked track
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions ignore the click.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Audio", "Play", "Audio39306");
    }

    /**
     * Initializes the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39306_activity_title);

        // The music controls stub is inflated with setInflatedId(View.NO_ID), so the inflated
        // layout keeps its own id; applyColors finds the container by R.id.music_controls
        // afterwards.
        ViewStub playbackVs = (ViewStub)findViewById(R.id.music_controls);
        if (null != playbackVs) {
            playbackVs.setLayoutResource(R.layout.music_controls);
            playbackVs.setInflatedId(View.NO_ID);
            if (null == playbackVs.inflate()) {
                playbackVs.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler view is expected in the layout; many handlers call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if the track info dialog is showing or its info is being loaded
        boolean trackInfoPending;
        // Restores the track info dialog state. trackInfoPending is also true when a lookup was in
        // flight (a saved pending item), which makes the playlist load below skip the one-day
        // cache.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text directly so the bar does not flash no_track before the
                // service reconnects.
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch; after recreation the saved Bundle exists and
        // the track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded in the background and a
        // static one is built at once. When the manager is busy, its result arrives later by
        // broadcast; expandability is only recomputed on a fresh start because it is otherwise
        // restored from the Bundle.
        if (!Audio39306_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39306_track_types, R.array.Audio39306_track_files);
            if (playlistExpandable) {
                // Expandable playlists show the refresh action, and the load accepts a stored copy
                // up to 86400000 ms old, or 0 ms while track info is showing or pending.
                needRefreshAction = true;

                // Accept a playlist up to 1 day old unless track info is showing
                loadPlaylistAsync(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Playlist is static, so build the playlist now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path matches the one used by expandPlaylist, and the modes come from
                // preferences so a freshly built playlist starts in the stored shuffle and repeat
                // state.
                builder.path = "Audio39306/playlist_341749_214224_39306";
                builder = builder.addTracks(this, R.array.Audio39306_track_files, R.array.Audio39306_track_titles,
                        R.array.Audio39306_track_descriptions, R.array.Audio39306_track_types);
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Figure out if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39306_track_types, R.array.Audio39306_track_files);
                // needRefreshAction simply follows expandability here.
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner again, or defers it until the menu
            // exists.
            if (Audio39306_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Determines if the telephony service is available
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Refreshes the playlist view and updates the UX components based on the current playlist and
     * playing states
     */
    private void refreshPlaylistView() {
        // Adds the adapter on the first call and swaps the playlist into the existing adapter on
        // later calls, then restores the stored scroll position from the activity's own
        // preferences.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39306));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay happens here only when the service is already bound; otherwise the values are
        // kept for onServiceConnected. A track only starts when the service is stopped, or paused
        // on a different playlist, so ongoing playback of this playlist is never interrupted. For
        // example, with the service playing another playlist and autoPlayTrack 3, nothing plays
        // but autoPlayTrack is still reset to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Calls FragmentActivity.onStart() and binds the audioService to this activity
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Binds only once per start: bindRequested blocks a second bindService while the first
        // connection is still pending.
        playerType = PodcastPreferences.getPlayerType(this);
        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered only while the activity is started and are
        // unregistered in onStop.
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
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connection arrives on a fresh start, so the controls first show
        // the idle state and are refreshed again by onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39306_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void applyColors(int toolbarColor, int textColor) {
        // -1 means no toolbar color was given, so the container keeps its background and only the
        // control colors are reapplied.
        if (toolbarColor != -1) {
            toolbarBackgroundColor = toolbarColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    private static String getAnalyticsEventName() {
        // Lowercases "Audio" and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the specified color to the controls; -1 takes the color from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // With -1 the primary color comes from the toolbar theme; if no toolbar theme is set,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor defaults to primaryColor and is only replaced when a toolbar theme exists
        // to derive it from.
        secondaryColor = primaryColor;
        int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), primaryColor);
        }

        // Fresh lookups into local variables, so these tints do not depend on the lazily cached
        // fields.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Called when the activity is restarted
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. A playlist left EXPANDED by the manager is
        // expanded again, and a SAVED one is reloaded if its stored copy is at most one day old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39306_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist needs to be refreshed
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(86400000L);    // 1 day
            }
        }
    }

    /**
     * Called when the activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Reloads the banner into the same container used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Saves the playlist state to prepare for stopping
     */
    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when none is fully visible, in the activity's
        // own preferences for refreshPlaylistView, together with the playback state name and the
        // current track index.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Calls FragmentActivity.onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause so the scroll position is stored even if the process is killed
        // afterwards.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Calls FragmentActivity.onStop() and unbinds from the service
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding.
        if (playlistExpandable) {
            if (Audio39306_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylistAsync();
            }
        }

        // Cancelling makes the task's loop stop at its next isCancelled check.
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Clearing the cached views forces fresh lookups after the activity comes back.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Prepares for the activity to be destroyed
     */
    @Override
    protected void onDestroy() {
        // Cancelling the lookup means AsyncTask does not call onPostExecute for it after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained for a configuration change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change; onPause resets it
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves state for when the activity becomes eligible to be killed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save potentially inflight audio item so we can re-request track info after screen changes
        if (pendingAudioItem != null) {
            // Storing the in-flight item lets onCreate mark track info as pending, so the lookup
            // can be requested again after recreation.
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

    /**
     * Restores the state of the activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Instructs the playlist manager to expand the playlist
     */
    private void expandPlaylist() {
        // Seeds the manager with an empty playlist built from the same path and the stored modes,
        // then passes the four resource array ids and the file name. SAVE_AFTER_EXPANDING asks the
        // manager to store the result, and the outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39306_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39306/playlist_341749_214224_39306";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39306_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39306_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39306_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39306_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39306_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39306_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays up until PlaylistManagerReceiver hides it.
        showRefreshItem();
    }

    /**
     * Returns true if the location is set and differs from the last bad 7.html location
     */
    private boolean isNewTrackInfo(String trackInfo) {
        // A null uri counts as not new.
        return (trackInfo != null) && !trackInfo.equals(lastBadHtml);
    }

    /**
     * Shows the track info dialog for the selected audio item
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo downloadResult) {
        // Clearing both fields first means a recreation from this point on does not start the
        // lookup again.
        infoTask = null;
        pendingAudioItem = null;

        if (uiHandler != null) {
            // The dialog work is posted to uiHandler so it runs on the UI thread whichever thread
            // calls this method. The progress dialog is removed before the info dialog opens,
            // scrolled to the top.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, downloadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Sets the track info texts from the audio item and the shoutcast data, if any
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo downloadResult) {
        // ShoutcastInfo.empty() is compared by reference, so only that instance counts as no
        // data.
        if ((downloadResult != null) && (downloadResult != ShoutcastInfo.empty())) {
            // The stream's song title is appended after a blank line. For example, title "Track A"
            // and song "Song B" give "Track A", an empty line, then "Song B"; an empty song title
            // leaves just "Track A".
            String separator = System.getProperty("line.separator");
            if (downloadResult.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + downloadResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines: online or offline (status 0 counts as offline), current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, downloadResult.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, downloadResult.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, downloadResult.bitrate))
                    .toString();
        } else {
            // Null or the empty ShoutcastInfo gives the plain title and an empty Shoutcast text,
            // which hides that section of the dialog.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set empty here (file tags come through Audio39306$17), so
        // those dialog sections stay hidden.
        trackInfoArtist = "";
        // Empty strings hide the artist, album and year sections; the description comes from the
        // item.
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /*
     * Callback for creating dialogs that are managed (saved and restored) for you by the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 is the track info dialog. The inflated view is kept in trackInfoView
            // because onPrepareDialog fills it and onSaveInstanceState reads its scroll offset;
            // both OK and cancel clear showingTrackInfo.
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the indeterminate progress shown while track info loads.
            case 3:
                // Progress while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, clears the pending item and removes the
                        // dialog, so a later showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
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

    /*
     * Callback for preparing dialogs that are managed (saved and restored) for you by the activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the stored fields each time it is shown. Every section's
        // heading, divider and text are shown together when the text is non-empty and hidden
        // together otherwise.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the no-title placeholder instead of a blank
                        // line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set track artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                // Set track album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                // Set track year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                // Set ShoutCast text
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                // Set description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout
                        // has measured the new text.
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup that matches the pending item: live streams with a new
            // uri use StreamInfoTask, live streams matching lastBadHtml get an empty result at
            // once, assets read the packaged file, and anything else reads the uri with
            // FileInfoTask.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        // Get the shoutcast information from 7.html
                        pendingAudioItem = audioItem;
                        StreamInfoTask downloader = new StreamInfoTask(new Audio39306$16(this, audioItem));
                        infoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingAudioItem = audioItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfo(ShoutcastInfo result) {
                        showTrackInfo(audioItem, result);
                    }
                };
                // Asset paths get the playlist folder as a prefix when it is set: folder "audio"
                // and uri "a.mp3" give "audio/a.mp3", while a null or empty folder gives "a.mp3".
                if (audioItem.isAsset()) {
                    // Load the information from the asset file
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio39306$17(this, audioItem));
                    infoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the dialog still opens with the title and
                        // description only.
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingAudioItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Load the information from the stream
                FileInfoTask streamInfoTask = new FileInfoTask(new Audio39306$17(this, audioItem));
                infoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Without a pending item, the progress dialog is removed and a toast says so.
            if (uiHandler != null) {
                // Without a pending item, the posted runnable handles the UI and an error event is
                // logged.
                uiHandler.post(new Audio39306$19(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /*
     * Handles the results when an activity spawned with startActivityForResult finishes
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by checkWriteSettingsPermission. If
        // the permission was granted and a request is still pending, the flow continues with the
        // storage permission check; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // If user was granted the WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if ((pendingPermissionRequestCode != -1) && (pendingPermissionTrack != -1)) {
                    checkRingtonePermission(pendingPermissionRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Check permission to save file
     */
    private void checkRingtonePermission(int type, int position) {
        // Store the type and position for executing the intent on callbacks
        pendingPermissionRequestCode = type;
        // The type, 1, 2 or 3, also serves as the runtime permission request code, so
        // onRequestPermissionsResult can map the answer back to ringtone, notification or alarm.
        pendingPermissionTrack = position;

        // Without storage permission the user is asked, with an explanation first when Android
        // advises one; the sound is only set later, from the permission result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the reason for the request, then request the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio39306.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // Request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Handle previously granted permission immediately
        switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Shows a dialog explaining a permission request
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles response to the permission request result
     *
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result applies the stored track to the type given by the request code.
        // Whatever the outcome, including codes passed to the base class, the pending values are
        // cleared afterwards.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Check permission that grants the ability to change ringtone settings
     *
     * @param type Type of ringtone being set
     * @param position Position of track in playlist
     */
    private void checkWriteSettingsPermission(int type, int position) {
        // Store the request code and position for executing the intent on callbacks
        pendingPermissionRequestCode = type;
        pendingPermissionTrack = position;

        // Agreeing opens the system write-settings page for this package; the answer comes back
        // through onActivityResult with request code 50.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Determines if the app holds permission that grants the ability to change ringtone settings
     *
     * @return  Returns whether or not the app has permission to change ringtone settings
     */
    private boolean canWriteSettings() {
        // Before Android M, system settings need no separate grant, so this returns true.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts; no action is taken for them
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
     * Starts the service that sets the track as the sound of the given type
     *
     * @param position Zero-based index of track to set as the sound
     * @param ringtoneType Ringtone type to set: 1, 2, or 4 - RINGTONE, NOTIFICATION, ALARM
     */
    private void setAsSound(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and telephony for ringtones. Only when all pass does SetRingtoneService start, with the
        // item, the playlist folder and the type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name associated with the specified type
     *
     * @param type Type to get the name of
     */
    private String getTypeName(int type) {
        // Only RingtoneManager's ringtone, notification and alarm types have names; any other
        // value throws IllegalArgumentException.
        String name = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after the playlist field has been replaced. If the service's playlist does not
        // match and is a different playlist, the method returns and the service keeps it.
        // Otherwise the new playlist takes over the service's current track and playback state and
        // is handed to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is searched in the new playlist by item and then by
                    // uri. For example, if the current item moved from index 2 to 5, indexOf
                    // returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that stays -1 leaves the new playlist's own current index
                    // unchanged.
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
     * Handles events from playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist is computed before the playlist field is replaced. It is false when
            // there is no service or the service plays another playlist, and true when the service
            // holds no playlist; a true value implies audioService is non-null for the hand-off
            // below.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio39306_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded file contains, so the
                    // preferences stay the single source for shuffle and repeat.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylistAsync();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand the playlist
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expansion is complete
                boolean samePlaylist = true;
                // Same hand-off as PLAYLIST_LOADED, without saving (the expansion was requested
                // with SAVE_AFTER_EXPANDING) and without a playback UI refresh; the spinner is
                // hidden either way.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio39306_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING changes the UI, by hiding the spinner that expandPlaylist
                // showed.
                String extra = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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

    /**
     * Builds the text to be shared
     *
     * @param item AudioItem that is associated with the text
     * @return Text to be shared
     */
    private String buildShareText(AudioItem item) {
        // Album, artist and year that are present are added in parentheses after the title,
        // separated by commas: title "T", album "A" and year "Y" give "T (A, Y)". Remote items
        // also get their uri. Without a title, the uri alone is used. The result is always wrapped
        // in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String fragment1 = item.album;
                String fragment2 = item.artist;
                String fragment3 = item.year;
                boolean hasFragment1 = false;
                boolean hasFragment2 = false;
                boolean hasFragment3 = false;

                hasFragment1 = (fragment1 != null) && (fragment1.length() > 0);
                hasFragment2 = (fragment2 != null) && (fragment2.length() > 0);
                hasFragment3 = (fragment3 != null) && (fragment3.length() > 0);
                if (hasFragment1 || hasFragment2 || hasFragment3) {
                    title += " (";
                    if (hasFragment1) {
                        title += fragment1;
                        if (hasFragment2) {
                            title += ", " + fragment2;
                        }
                        if (hasFragment3) {
                            title += ", " + fragment3;
                        }
                    } else if (hasFragment2) {
                        title += fragment2;
                        if (hasFragment3) {
                            title += ", " + fragment3;
                        }
                    } else if (hasFragment3) {
                        title += fragment3;
                    }
                    title += ")";
                }

                text = title;

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns true if the cached file exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // whether the file exists at the path the cache service returns for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Called when the user leaves the activity
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Task that brings the cache status of the playlist tracks up to date
     */
    final class PlaylistLoadTask extends AsyncTask {

        /**
         * Reference back to the activity
         */
        Audio39306 activity;

        /**
         * Updates the cache state of each track
         *
         * @param params Unused
         *
         * @return True if any track was updated
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the activity's fields from the worker thread. The activity field must be set
            // before execute, because each branch dereferences it.
            boolean tracksUpdated = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run and applied to every track.
                boolean keepInCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Service is available
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, each track is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackFile = audioItem.uri;
                            boolean trackMatches = audioItem.isSameAs(playingTrack);
                            if (activity.audioCacheService.isTracked(trackFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFile);
                                // Reconciles the cached flag with reality: a flagged track whose
                                // file is gone or whose caching is disabled loses the flag, and a
                                // DOWNLOADED track with no flag is flagged if the file is kept, or
                                // reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    // Clear the flag if the file is no longer kept
                                    if (!(keepInCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(trackFile, false);
                                        tracksUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepInCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(trackFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackFile, CacheState.NONE);
                                    }
                                    tracksUpdated = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, queued tracks start downloading
                                // unless they are live streams or not downloadable. A track left
                                // in PLAYING or STREAMING that is not the service's current item
                                // is set to STOPPED.
                                if (autoDownload && (cacheState == CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                                        && (!isPlaylistPlaying || !trackMatches)) {
                                    activity.audioCacheService.setStatus(trackFile, CacheState.STOPPED);
                                    tracksUpdated = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused; in any other state the track is skipped
                            // without counting as an update.
                            if (isPlaylistPlaying && trackMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackFile, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackFile, CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Nothing to do
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(trackFile, CacheState.PAUSED);
                                }
                                tracksUpdated = true;
                            }
                        }
                    }
                } else {
                    // Service is not available
                    int trackCount = activity.playlist.size();
                    // Without the service only the cached flags are reconciled; play states are
                    // left as they are.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackFile = audioItem.uri;
                            if (activity.audioCacheService.isTracked(trackFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFile);
                                if (cacheItem.cached) {
                                    if (keepInCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(trackFile, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepInCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(trackFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackFile, CacheState.NONE);
                                    }
                                }
                                tracksUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it; true means at least one cache entry changed.
            return new Boolean(tracksUpdated);
        }

        /**
         * Updates the UI when the task completes
         *
         * @param result Result object or reference sent from doInBackground(params)
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean tracksUpdated = (Boolean) result;
            // The list is redrawn only for a completed run that changed something.
            if (!isCancelled() && tracksUpdated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Notified when an invocation of cancel has been processed.
         */
        @Override
        protected void onCancelled() {
        }
    }

}
