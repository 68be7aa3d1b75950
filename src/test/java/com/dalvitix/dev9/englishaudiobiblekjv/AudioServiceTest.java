/*
 * Exercises AudioService under Robolectric the way the screens use it. setUp makes every opened
 * data source report 60 s and records it, listens for the service's five local broadcasts, and
 * binds the service with the START intent to reach the instance through its binder. Each test
 * hands over a playlist, sends commands through send (one onStartCommand, then a drained main
 * looper) and checks the state, the broadcasts in order, the foreground notification and how many
 * sources were opened. The main looper is paused, so time moves only when a test advances it, and
 * finishTrack is what brings a track to its end.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * AudioService driven the way the screens drive it: bound with the START intent, handed a
 * playlist through the binder, commanded with startService intents; what it broadcasts is read
 * with the screens' filter.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.dalvitix.dev9.englishaudiobiblekjv";
    /** Every track lasts 60 s. */
    private static final int DURATION = 60000;

    /**
     * Application Robolectric builds for this test; broadcasts, bindings and resources all go
     * through it.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast, in arrival order, so tests can compare whole sequences.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Grows by one each time the player opens a data source, so its size counts first opens,
     * reopens and retries alike.
     */
    private final List<MediaInfo> openedSources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented before each command so every startCommand gets a new id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            // Keeps the intent for later assertions.
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp()
    {
        // Called once for each data source the shadow player opens; a track that is opened again
        // is counted again.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            MediaInfo info = new MediaInfo(DURATION, 0);
            openedSources.add(info);
            return info;
        });

        // The filter the screens use: one entry for each broadcast action the service sends.
        IntentFilter filter = new IntentFilter(P + ".broadcast.STATE_CHANGED");
        filter.addAction(P + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + ".broadcast.POSITION_CHANGED");
        filter.addAction(P + ".broadcast.TRACK_CHANGED");
        filter.addAction(P + ".broadcast.ERROR");
        // A filter matches an intent only if it holds every category the intent carries, so the
        // default category is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Player type 0 goes on every intent; the same extra is set on each command in send.
        Intent bindIntent = new Intent(P + ".audio.action.START", null, context, AudioService.class);
        bindIntent.putExtra(P + ".extra.PLAYER_TYPE", 0);
        // create() runs onCreate only; the service is not started until the first command.
        controller = Robolectric.buildService(AudioService.class, bindIntent).create();
        // The binder's serviceRef gives back the service object, so tests call its methods
        // directly, as a bound screen would.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bindIntent)).serviceRef.get();
    }

    /** The LocalBroadcastManager and AudioService.runningService outlive the test: leave neither to the next. */
    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    /** Genesis as Audio39249 builds it from its resource arrays: three asset chapters. */
    private Playlist genesis()
    {
        // Relative path under which the playlist is known; Exodus in the last test is built the
        // same way.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio39249/playlist_341749_214224_39249";
        // The four arrays run in parallel, one entry per chapter, and give each track its file,
        // title, description and type.
        builder = builder.addTracks(context, R.array.Audio39249_track_files, R.array.Audio39249_track_titles, R.array.Audio39249_track_descriptions, R.array.Audio39249_track_types);
        // Class the notification's content intent opens; the first test checks this.
        builder.ownerClassName = P + ".Audio39249";
        // The built playlist has no current track until a command or setCurrentIndex picks one.
        return builder.build();
    }

    private void send(String action, int trackIndex)
    {
        // Explicit intent to AudioService carrying the action, as the screens and the notification
        // actions build it.
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out, so the service acts on its current track; pause,
        // stop, next and previous are sent this way.
        if (trackIndex >= 0)
            intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + ".extra.PLAYER_TYPE", 0);
        // Delivers the intent as a new start request with a fresh id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs the work the command posted, such as preparation and the broadcasts that follow,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playTrack(Playlist playlist, int trackIndex)
    {
        service.setPlaylist(playlist);
        // With zero retries a failed source is not reopened; the retry test sets its own count
        // instead.
        service.retryCount = 0;
        // Auto resume is switched off so the service starts the track only in answer to the play
        // command.
        service.setAutoResume(false);
        send(service.getPlayAction(), trackIndex);
    }

    /** Lets the current track play to its end. */
    private void finishTrack()
    {
        // Advancing the clock by one full track lets the shadow player reach its end, and the
        // service's completion handling runs on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    private List<String> received(String action, String extra)
    {
        // Reads the named string extra of each broadcast with the given action, in arrival order;
        // an intent without the extra adds null.
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + ".broadcast." + action))
                values.add(intent.getStringExtra(P + ".extra." + extra));
        return values;
    }

    @Test
    public void playsAnItemBroadcastsItAndPostsItsNotification()
    {
        // Chapter 2, at index 1, is asked for directly.
        playTrack(genesis(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(DURATION, service.getDuration());
        // Exactly one Preparing and one Playing; a repeated state broadcast would break this.
        assertEquals("[Preparing, Playing]", received("STATE_CHANGED", "STATE").toString());
        assertEquals("[Chapter 2]", received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chapter 2", shadowOf(notification).getContentTitle().toString());
        // Four notification actions; the one at index 1 pauses while playing.
        assertEquals(4, notification.actions.length);
        // Tapping the notification reopens the playlist's owner screen and marks the launch as
        // coming from the notification.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + ".Audio39249", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        Intent pause = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(service.getPauseAction(), pause.getAction());
    }

    @Test
    public void pausesResumesSeeksAndStops()
    {
        playTrack(genesis(), 0);

        // An index of -1 sends no TRACK_INDEX, so the command acts on the track already loaded.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing leaves the foreground state, while the notification stays up.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The notification's play action resumes the paused track where it was.
        service.seekTo(30000);
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(30000, service.getPosition());
        // The seek produced the single POSITION_CHANGED broadcast, with 30000 as its value.
        assertEquals("[30000]", positions().toString());
        // Resuming used the player already open: still one opened source.
        assertEquals(1, openedSources.size());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Full state sequence of the test: start, pause, resume, stop.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", received("STATE_CHANGED", "STATE").toString());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(context.getString(R.string.no_track), last(received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT")));
        assertNull(service.getCurrentItem());
        // A stopped service reports -1 as its position, not 0.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
    }

    private List<Integer> positions()
    {
        // Same walk as received, but the position is an int extra, read with -1 as default.
        List<Integer> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + ".broadcast.POSITION_CHANGED"))
                values.add(intent.getIntExtra(P + ".extra.SEEK_POSITION", -1));
        return values;
    }

    private static String last(List<String> values)
    {
        // Throws on an empty list, so it is called only once a broadcast is expected.
        return values.get(values.size() - 1);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList()
    {
        playTrack(genesis(), 0);

        // Index 0 to 1: Chapter 2.
        send(service.getNextAction(), -1);
        assertEquals("Chapter 2", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        // Back to index 0, then previous from the first track wraps to the last, index 2 (Chapter
        // 3), and playback goes on.
        send(service.getPreviousAction(), -1);
        assertEquals("Chapter 3", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals("[Chapter 1, Chapter 2, Chapter 1, Chapter 3]", received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
    }

    @Test
    public void repeatOffPlaysOnToTheEndThenStops()
    {
        // Starting at index 1: the first end moves to index 2, the second passes the last track
        // and stops with no track.
        playTrack(genesis(), 1);
        finishTrack();
        assertEquals("Chapter 3", service.getNowPlayingText());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("[Chapter 2, Chapter 3, " + context.getString(R.string.no_track) + "]", received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain()
    {
        Playlist playlist = genesis();
        playTrack(playlist, 1);
        // Set after play has started; the mode is written through to the playlist object itself,
        // checked below.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        // Both ends restart index 1, so the now-playing text is sent three times with the same
        // title.
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("[Chapter 2, Chapter 2, Chapter 2]", received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
    }

    @Test
    public void repeatAllTracksWrapsToTheFirstTrack()
    {
        // Starting on the last track: its end wraps to index 0 instead of stopping.
        playTrack(genesis(), 2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals("Chapter 1", service.getNowPlayingText());
    }

    @Test
    public void shuffleFollowsTheShuffledOrder()
    {
        Playlist playlist = genesis();
        // As the screens do: set the mode on the shared list and shuffle it, until the order from
        // the first chapter differs from the sequential one.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order in which the shuffled playlist itself advances from index 0; the service must
        // follow the same order.
        List<String> expected = new ArrayList<>();
        do
        {
            // Each pass reshuffles, since a shuffle can give back the plain order.
            playlist.shuffle();
            expected.clear();
            playlist.setCurrentIndex(0);
            do
                expected.add(playlist.getCurrentItem().title);
            while (playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        }
        while (expected.toString().equals("[Chapter 1, Chapter 2, Chapter 3]"));

        // Index 0 of the list after the last shuffle.
        playTrack(playlist, 0);
        for (int i = 0; i < expected.size(); i++)
            finishTrack();

        assertTrue(service.isStopped());
        // The stop adds the no-track text after the three titles.
        expected.add(context.getString(R.string.no_track));
        assertEquals(expected, received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void aFailingTrackIsTriedRetryCountTimesThenReportedAsAnError()
    {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            MediaInfo info = new MediaInfo(DURATION, 0);
            // Each opened source raises an error 1 s into playback.
            info.scheduleErrorAtOffset(1000, 1, -1004);
            openedSources.add(info);
            return info;
        });
        service.setPlaylist(genesis());
        // The radio screen sets 3 before each command.
        service.retryCount = 3;
        send(service.getPlayAction(), 0);
        finishTrack();

        assertEquals(4, openedSources.size());
        assertTrue(service.isStopped());
        // Only one error broadcast, sent after the last retry, naming the chapter that failed.
        assertEquals("[" + context.getString(R.string.error_unable_to_play, "Chapter 1") + "]", received("ERROR", "ERROR_MESSAGE").toString());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistPlaysItOnceItsManagerHasLoadedIt() throws Exception
    {
        // Exodus was saved earlier; the service holds Genesis when the download-then-play
        // request of an Exodus row fires.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // A second book, saved to its own file, so the service must load it before it can play it.
        builder.path = "Audio39250/playlist_341749_214224_39250";
        Playlist exodus = builder.addTracks(context, R.array.Audio39250_track_files, R.array.Audio39250_track_titles, R.array.Audio39250_track_descriptions, R.array.Audio39250_track_types).build();
        // The service does not hold this playlist; it only learns its id from the play intent.
        new Playlist.PlaylistLoader(exodus).save(context, "Audio39250_playlist.json");
        // Genesis is the current playlist, so the PLAYLIST_ID below names a different one.
        service.setPlaylist(genesis());

        Intent playIntent = new Intent(P + ".audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra(P + ".extra.TRACK_INDEX", 1);
        playIntent.putExtra(P + ".extra.PLAYER_TYPE", 0);
        playIntent.putExtra(P + ".extra.PLAYLIST_ID", exodus.id);
        playIntent.putExtra(P + ".extra.TITLE", "Chapter 2");
        Intent loadIntent = Audio39250_PlaylistManager.createLoadIntent(context, "Audio39250_playlist.json");
        // Pending intent the service can fire to have the playlist manager load Exodus;
        // IdGenerator supplies its request code.
        playIntent.putExtra(P + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        controller.withIntent(playIntent).startCommand(0, ++startId);

        // The service answered by starting the load intent and does not play yet.
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(loadIntent.getAction(), sent.getAction());
        assertTrue(service.isStopped());
        // Running the manager's intent handling performs the load; the looper then delivers the
        // result, and the service plays the remembered track.
        Robolectric.buildIntentService(Audio39250_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(exodus.id, service.getPlaylist().id);
        assertEquals("Chapter 2", service.getNowPlayingText());
    }
}
