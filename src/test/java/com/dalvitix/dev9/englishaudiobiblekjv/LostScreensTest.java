package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The six rebuilt book screens, run as a user runs them: opened with their tracks listed, playing
 * through AudioService with the controls, Track Info, Share, and the state kept over a close.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LostScreensTest {
    private static final String P = "com.dalvitix.dev9.englishaudiobiblekjv";
    /** Every placeholder chapter lasts 60 s. */
    private static final int DURATION = 60000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio39258"}, {"Audio39259"}, {"Audio39271"},
                {"Audio39277"}, {"Audio39282"}, {"Audio39284"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private int startId;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public LostScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void bindAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(DURATION, 0));
        Intent bind = new Intent(P + ".audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(bind));
    }

    /** A screen left started stays registered with the app-wide LocalBroadcastManager and hears the next test's service. */
    @After
    public void closeTheScreensAndTheService() {
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        service.destroy();
    }

    private Activity open() throws Exception {
        Class<? extends Activity> cls = Class.forName(P + "." + screen).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the commands the screen started to the running AudioService. */
    private void deliverCommands() {
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
                service.withIntent(command).startCommand(0, ++startId);
            }
            idle();
        }
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        deliverCommands();
    }

    private View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(screen + "_" + name, "string", app.getPackageName()));
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName()));
    }

    private AudioService audio() {
        return service.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        Activity activity = open();

        assertEquals(string("activity_title"), activity.getTitle().toString());
        assertEquals(string("activity_title"), ((Toolbar) activity.findViewById(R.id.andromo_toolbar)).getTitle().toString());
        String[] titles = array("track_titles");
        String[] descriptions = array("track_descriptions");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(activity, i).findViewById(R.id.description)).getText().toString());
        }
    }

    @Test
    public void aTappedTrackPlaysThroughAudioServiceAndTheControlsActOnIt() throws Exception {
        Activity activity = open();
        String[] titles = array("track_titles");

        row(activity, 1).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertEquals(titles[1], text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        View currentTime = activity.findViewById(R.id.time_current);
        Set<Integer> shown = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(currentTime.getVisibility());
        }
        assertEquals("the time blinks while paused", new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), shown);

        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("no blinking while playing", View.VISIBLE, currentTime.getVisibility());

        click(activity, R.id.next);
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
        assertEquals(titles[2], text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        seek.onProgressChanged(seekBar, 30000, true);
        seek.onStopTrackingTouch(seekBar);
        idle();
        assertEquals(30000, audio().getPosition());

        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);

        shadowOf(activity).clickMenuItem(R.id.stop);
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheDialog() throws Exception {
        Activity activity = open();

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, 0).createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).contentEquals(menu.getItem(i).getTitle())) {
                trackInfo = menu.getItem(i);
            }
        }
        assertNotNull("no Track info entry in the row's menu", trackInfo);
        activity.onContextItemSelected(trackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && !(dialog instanceof AlertDialog); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue("the track info dialog is shown", dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(array("track_titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("track_descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void shareSendsTheTextOfTheTrack() throws Exception {
        Activity activity = open();
        row(activity, 0).performClick();
        deliverCommands();

        shadowOf(activity).clickMenuItem(R.id.share);

        Intent share = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.listening_to, array("track_titles")[0]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void closingAndReopeningKeepsPlaylistShuffleAndRepeat() throws Exception {
        Class<? extends Activity> cls = Class.forName(P + "." + screen).asSubclass(Activity.class);
        ActivityController<? extends Activity> first = Robolectric.buildActivity(cls).setup();
        opened.add(first);
        idle();
        row(first.get(), 2).performClick();
        deliverCommands();
        click(first.get(), R.id.indicator_shuffle);
        click(first.get(), R.id.indicator_repeat);
        click(first.get(), R.id.indicator_repeat);
        Playlist playing = audio().getPlaylist();
        first.pause().stop().destroy();

        Activity again = open();

        assertEquals(playing, audio().getPlaylist());
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertEquals(array("track_titles")[2], text(again, R.id.track_title));
        Menu options = ((Toolbar) again.findViewById(R.id.andromo_toolbar)).getMenu();
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }
}
