package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The screens bind it (onBind gives a
 * ServiceBinder) and send it commands with startService: PLAY (TRACK_INDEX), PAUSE, STOP, NEXT and
 * PREVIOUS. It reports its state through local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shows a notification with the same commands
 * while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv";

    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";

    /** Freshly loaded playlists by id, registered by the PlaylistManagers through onPlaylistLoaded. */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static AudioService runningService;

    /**
     * How many times a track that fails to play is tried again. The screens set it with every
     * command (0 for the book lists, 3 for the radio stream).
     */
    public int retryCount;

    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The item handed to the player; null while stopped. */
    private AudioItem currentItem;
    /** True while the current item plays from its uri rather than from an asset. */
    private boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private int lastStartId;

    /** A PLAY request that waits for its playlist to be loaded (see setAutoResume). */
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        runningService = null;
        if (player != null)
        {
            player.release();
            player = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        final String action = intent != null ? intent.getAction() : null;
        if (action != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            next();
        else if (ACTION_PREVIOUS.equals(action))
            previous();

        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getNextAction() { return ACTION_NEXT; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** The service plays this very object: the screen and the service share its index and order. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** True once a track is prepared in the player, so its duration and position are known. */
    public boolean hasTrack()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True while the current track plays from its uri over the network. */
    public boolean isStreaming()
    {
        return streaming;
    }

    /** Duration of the current track in ms, or -1 when unknown. */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Position in the current track in ms, or -1 when there is none. */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position)
    {
        if (hasTrack())
        {
            player.seekTo(position);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendLocalBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The current track's title, or R.string.no_track when nothing is loaded. */
    public String getNowPlayingText()
    {
        if (currentItem == null)
            return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * With true, a PLAY request for a playlist that the service does not hold starts once its
     * PlaylistManager has loaded it. The screens pass false whenever they hand the service a list
     * or a command themselves, which drops such a waiting request.
     */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    /** Called by a PlaylistManager (on its worker thread) after a fresh load. */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        if (playlist == null || playlist.id == null)
            return;
        synchronized (loadedPlaylists)
        {
            loadedPlaylists.put(playlist.id, playlist);
        }
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (runningService != null)
                    runningService.startPendingTrack(playlist);
            }
        });
    }

    /**
     * Called by a PlaylistManager after an expansion, with the expanded playlist. A loaded
     * copy of it is outdated now, so a later request for its id loads the list again.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        if (playlist == null || playlist.id == null)
            return;
        synchronized (loadedPlaylists)
        {
            loadedPlaylists.remove(playlist.id);
        }
    }

    private void startPendingTrack(Playlist loaded)
    {
        if (autoResume && loaded.id.equals(pendingPlaylistId))
        {
            autoResume = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /**
     * PLAY with TRACK_INDEX plays that position of the service's playlist; without it (the
     * notification's play action), the current one. A PLAYLIST_ID that names another list (a download-then-play request firing
     * later) switches to that list: a loaded copy is used, or its manager's PLAYLIST_LOAD_INTENT is
     * sent and the track starts in onPlaylistLoaded.
     */
    private void play(Intent intent)
    {
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            final Playlist loaded;
            synchronized (loadedPlaylists)
            {
                loaded = loadedPlaylists.get(playlistId);
            }
            if (loaded != null)
                setPlaylist(loaded);
            else
            {
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null)
                {
                    autoResume = true;
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = trackIndex;
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        autoResume = false;
                        Log.w("AudioService", "Unable to load playlist " + playlistId, e);
                    }
                }
                return;
            }
        }

        play(trackIndex == -1 && playlist != null ? playlist.getCurrentIndex() : trackIndex);
    }

    /**
     * Plays the item at index (the first one for an invalid index). The track already loaded at
     * that index keeps playing, or resumes when paused.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = 0;

        if (currentItem != null && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index)) && state != PlaybackState.Stopped)
        {
            if (state == PlaybackState.Paused)
                resume();
            return;
        }

        playlist.setCurrentIndex(index);
        startCurrentItem();
    }

    private void startCurrentItem()
    {
        final AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        streaming = !item.isAsset();

        if (player == null)
        {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else
            player.reset();

        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));

        try
        {
            if (item.isAsset())
            {
                final String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else
                player.setDataSource(this, Uri.parse(item.uri));
            player.prepareAsync();
        }
        catch (IOException e)
        {
            Log.w("AudioService", "Unable to open " + item.uri, e);
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle rules, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
            startCurrentItem();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.w("AudioService", "MediaPlayer error " + what + " (" + extra + ")");
        failed();
        return true;
    }

    /** Tries the track again while retries are left; otherwise reports the error and stops. */
    private void failed()
    {
        if (retryCount > 0)
        {
            retryCount--;
            startCurrentItem();
            return;
        }
        final String title = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        if (state == PlaybackState.Paused)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop()
    {
        if (player != null)
            player.reset();
        currentItem = null;
        streaming = false;
        if (state != PlaybackState.Stopped)
        {
            setState(PlaybackState.Stopped);
            broadcastNowPlayingText();
        }
        stopSelf(lastStartId);
    }

    private void next()
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            startCurrentItem();
    }

    private void previous()
    {
        if (playlist != null && playlist.size() > 0)
        {
            playlist.previous();
            startCurrentItem();
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;

        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);

        updateNotification();
    }

    private void broadcastNowPlayingText()
    {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The service runs in the foreground while a track prepares or plays. Paused, the notification
     * stays (with a play action instead of pause) but can be dismissed; stopped, it goes away.
     */
    private void updateNotification()
    {
        if (state == PlaybackState.Stopped)
        {
            stopForeground(true);
            return;
        }

        final Notification notification = buildNotification();
        if (state == PlaybackState.Paused)
        {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
        else
            startForeground(R.id.audio_playback_notification, notification);
    }

    private Notification buildNotification()
    {
        final boolean paused = state == PlaybackState.Paused;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(!paused)
                .addAction(R.drawable.ic_skip_previous_black_24dp, getString(R.string.control_prev), commandIntent(ACTION_PREVIOUS));
        if (paused)
            builder.addAction(R.drawable.ic_play_black_24dp, getString(R.string.control_play), commandIntent(ACTION_PLAY));
        else
            builder.addAction(R.drawable.ic_pause_black_24dp, getString(R.string.control_pause), commandIntent(ACTION_PAUSE));
        builder.addAction(R.drawable.ic_stop_black_24dp, getString(R.string.control_stop), commandIntent(ACTION_STOP))
                .addAction(R.drawable.ic_skip_next_black_24dp, getString(R.string.control_next), commandIntent(ACTION_NEXT));

        // A tap opens the screen that owns the playlist, which reads fromNotification.
        Intent screenIntent = null;
        if (playlist != null && playlist.ownerClassName != null)
            screenIntent = new Intent().setClassName(this, playlist.ownerClassName);
        else
            screenIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (screenIntent != null)
        {
            screenIntent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent commandIntent(String action)
    {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
}
