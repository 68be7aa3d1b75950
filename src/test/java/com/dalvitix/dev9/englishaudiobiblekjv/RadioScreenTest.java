/*
 * Runs the radio screen Radio58607 end to end under Robolectric against a real AudioService,
 * created with a ServiceController and bound through the shadow application. Robolectric only
 * records the service intents that screens start. deliverCommands takes each recorded intent,
 * passes it to the service's onStartCommand with a fresh start id, and idles the main looper so
 * the service's broadcasts reach the screen. A local HttpServer serves the stream's statistics and
 * records each request path, and a LocalBroadcastManager receiver records the PLAYER_TYPE extra of
 * every STATE_CHANGED broadcast. After each test, every opened screen, the service and the server
 * are shut down so none of them reaches the next test.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio screen as a user runs it from the drawer: it lists its one live stream, plays it
 * through AudioService, shows the stream server's statistics as Track Info, and shares it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Package prefix of the intent actions and extras the screen and service exchange.
     */
    private static final String P = "com.dalvitix.dev9.englishaudiobiblekjv";
    /**
     * Duration in milliseconds that ShadowMediaPlayer reports for the stream.
     */
    private static final int DURATION = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created anew before each test and destroyed after it.
     */
    private ServiceController<AudioService> service;
    /**
     * Incremented for each delivered command, so every startCommand call gets a distinct start id.
     */
    private int startId;
    private HttpServer server;
    /**
     * Every screen controller a test builds, so teardown can close it.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Paths requested from the statistics server, in order, for asserts on how often and where it
     * was fetched.
     */
    private final List<String> requested = new ArrayList<>();
    /**
     * PLAYER_TYPE of each STATE_CHANGED broadcast, or -1 when the extra is absent.
     */
    private final List<Integer> playerTypes = new ArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerTypes.add(intent.getIntExtra(P + ".extra.PLAYER_TYPE", -1));
        }
    };

    @Before
    public void bindAudioService() {
        // ShadowMediaPlayer can prepare only data sources registered with addMediaInfo; this
        // registers the radio's stream with a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(stream())), new MediaInfo(DURATION, 0));
        Intent bind = new Intent(P + ".audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create();
        // Robolectric creates no service on bindService, so the AudioService component is mapped
        // to the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(bind));
        IntentFilter filter = new IntentFilter(P + ".broadcast.STATE_CHANGED");
        // Adding DEFAULT lets the filter match broadcasts that carry that category as well as
        // those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(stateReceiver, filter);
    }

    /** Screens left started stay registered with the app-wide LocalBroadcastManager and hear the next test's service. */
    @After
    public void closeTheScreensTheServiceAndTheServer() {
        for (ActivityController<? extends Activity> controller : opened) {
            // Only screens that are not yet destroyed are paused, stopped and destroyed.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(stateReceiver);
        service.destroy();
        if (server != null) server.stop(0);
    }

    private String stream() {
        // The first entry of the radio's track files is the stream URI that the media info above
        // is keyed on.
        return app.getResources().getStringArray(R.array.Radio58607_track_files)[0];
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as posted UI updates and broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher and picks the radio's entry in the navigation drawer. */
    private Radio58607 openFromDrawer() throws Exception {
        // Finds the launcher activity the way Android would, from the manifest's MAIN and LAUNCHER
        // filter.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        ActivityController<? extends Activity> launcherController = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup();
        opened.add(launcherController);
        Activity launcher = launcherController.get();
        ListView drawer = (ListView) launcher.findViewById(R.id.andromo_drawer_list);
        ListAdapter entries = drawer.getAdapter();
        String title = app.getString(R.string.Radio58607_activity_title);
        for (int i = 0; i < entries.getCount(); i++) {
            // Clicking the entry with the radio's title makes the launcher start an activity,
            // which the shadow records instead of running.
            if (title.equals(entries.getItem(i))) {
                drawer.performItemClick(entries.getView(i, null, drawer), i, entries.getItemId(i));
            }
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("no drawer entry " + title, started);
        // The radio is built from the recorded intent, so it gets whatever extras the launcher put
        // in it.
        ActivityController<Radio58607> radioController = Robolectric.buildActivity(Radio58607.class, started).setup();
        opened.add(radioController);
        Radio58607 radio = radioController.get();
        idle();
        // Services the screens started while opening are discarded undelivered, so later commands
        // come only from what the test does.
        shadowOf(app).clearStartedServices();
        return radio;
    }

    /** Hands the commands the screen started to the running AudioService. */
    private void deliverCommands() {
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are consumed but not delivered; idling after each command
            // lets the screen react before the next one.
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

    private static View row(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Row 0 must already be laid out, or findViewHolderForAdapterPosition gives null.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndListsTheStream() throws Exception {
        Activity radio = openFromDrawer();

        String title = app.getString(R.string.Radio58607_activity_title);
        assertEquals(title, radio.getTitle().toString());
        assertEquals(title, ((Toolbar) radio.findViewById(R.id.andromo_toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(app.getResources().getStringArray(R.array.Radio58607_track_titles)[0], ((TextView) row(radio).findViewById(R.id.title)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.Radio58607_track_descriptions)[0], ((TextView) row(radio).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void tappingTheStreamPlaysItAsAStreamAndTheControlsActOnIt() throws Exception {
        Activity radio = openFromDrawer();
        String title = app.getResources().getStringArray(R.array.Radio58607_track_titles)[0];

        // Tapping the row makes the screen start a play command, which deliverCommands then hands
        // to the service.
        row(radio).performClick();
        deliverCommands();
        AudioService audio = service.get();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertTrue(audio.isStreaming());
        assertEquals(stream(), audio.getCurrentItem().uri);
        assertEquals(title, text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());

        click(radio, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

        click(radio, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // The last STATE_CHANGED broadcast must carry 3 as its PLAYER_TYPE after the play button
        // is pressed.
        assertEquals("the play button's PLAYER_TYPE comes back with the state", Integer.valueOf(3), playerTypes.get(playerTypes.size() - 1));
        assertEquals(title, text(radio, R.id.track_title));

        click(radio, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // After stop, the screen clears the track title.
        assertEquals("", text(radio, R.id.track_title));
    }

    @Test
    public void recreatingTheScreenWhileItsAutoPlayTrackPlaysSendsNoNewPlay() throws Exception {
        // The AutoPlayTrack extra of 0 makes the screen ask the service to play track 0 once setup
        // is done.
        Intent launch = new Intent(app, Radio58607.class).putExtra("AutoPlayTrack", 0);
        ActivityController<Radio58607> controller = Robolectric.buildActivity(Radio58607.class, launch).setup();
        opened.add(controller);
        idle();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.get().getState());

        // The commands from the first creation were already delivered, so anything recorded now
        // comes from the recreated screen, and none of it may be a PLAY action.
        controller.recreate();
        idle();
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            assertFalse("restarted by " + command.getAction(), String.valueOf(command.getAction()).endsWith(".audio.action.PLAY"));
        }
    }

    /** Serves the statistics page with the given status on 127.0.0.1. */
    private String serve(final int status, final String page) throws Exception {
        // Port 0 lets the system pick a free port; every path goes to the handler, which records
        // it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The content length must equal the byte length of the UTF-8 body, not the string
            // length.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Saves the radio's list as Radio58607_playlist.json with the stream at url and has its
     * PlaylistManager load it (the LOAD intent the screen hands to AudioService); the open screen
     * takes the loaded list from the PLAYLIST_LOADED broadcast.
     */
    private void loadStreamAt(String url) throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Radio58607_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Radio58607_track_descriptions);
        String[] types = app.getResources().getStringArray(R.array.Radio58607_track_types);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio58607/radio_playlist_341749_214224_58607";
        builder.ownerClassName = Radio58607.class.getName();
        Playlist saved = builder.addTracks(new String[] {url}, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(saved).save(app, "Radio58607_playlist.json");

        PlaylistManagerHarness manager = new PlaylistManagerHarness("Radio58607");
        // Runs the LOAD intent through the harness and waits for PLAYLIST_LOADED; idling before
        // finish lets the open screen receive that broadcast.
        manager.start(Radio58607_PlaylistManager.createLoadIntent(app, "Radio58607_playlist.json"));
        manager.await("PLAYLIST_LOADED");
        idle();
        manager.finish();
    }

    private AlertDialog trackInfo(Activity radio) throws Exception {
        // Builds the row's context menu the way a long press would, and then finds the Track info
        // entry by its title.
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        row(radio).createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).contentEquals(menu.getItem(i).getTitle())) {
                trackInfo = menu.getItem(i);
            }
        }
        assertNotNull("no Track info entry in the row's menu", trackInfo);
        // Remembered so that a dialog shown earlier, such as the first of two Track info dialogs,
        // is not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        radio.onContextItemSelected(trackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may appear after the selection returns, so this polls up to 500 times, 10 ms
        // apart (about 5 s), idling each time until a new AlertDialog shows.
        for (int i = 0; i < 500 && (dialog == before || !(dialog instanceof AlertDialog)); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue("the track info dialog is shown", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as "", so a hidden statistics block compares equal to an empty
        // string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheStreamServersStatistics() throws Exception {
        Radio58607 radio = openFromDrawer();
        // A statistics page with seven comma-separated fields after the stream has been loaded.
        loadStreamAt(serve(200, "<html><body>5,1,20,100,4,128,Artist - Song</body></html>"));

        AlertDialog dialog = trackInfo(radio);

        // The only request goes to /7.html on the stream's server, not to the /stream path itself.
        assertEquals("[/7.html]", requested.toString());
        String nl = System.getProperty("line.separator");
        String title = app.getResources().getStringArray(R.array.Radio58607_track_titles)[0];
        // The title, a blank line, then the seventh field, "Artist - Song".
        assertEquals(title + nl + nl + "Artist - Song", shown(dialog, R.id.title_text));
        // Fields one and five (5 and 4) fill the current listeners line, field three (20) the
        // peak, field four (100) the maximum and field six (128) the bitrate, after the online
        // status line.
        assertEquals(app.getString(R.string.metadata_status_online) + nl
                + app.getString(R.string.metadata_current_listeners, 5, 4) + nl
                + app.getString(R.string.metadata_peak_listeners, 20) + nl
                + app.getString(R.string.metadata_max_listeners, 100) + nl
                + app.getString(R.string.metadata_bitrate, 128), shown(dialog, R.id.shoutcast_text));
        assertEquals(app.getResources().getStringArray(R.array.Radio58607_track_descriptions)[0], shown(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatisticsFailedIsNotFetchedAgainAndShowsItsTitleAlone() throws Exception {
        Radio58607 radio = openFromDrawer();
        // The statistics page answers 404.
        loadStreamAt(serve(404, "not found"));
        String title = app.getResources().getStringArray(R.array.Radio58607_track_titles)[0];

        AlertDialog first = trackInfo(radio);
        assertEquals(title, shown(first, R.id.title_text));
        assertEquals("", shown(first, R.id.shoutcast_text));
        first.dismiss();

        AlertDialog second = trackInfo(radio);
        // The second dialog made no new request, so the failed fetch is remembered for this
        // stream.
        assertEquals("fetched once", "[/7.html]", requested.toString());
        assertEquals(title, shown(second, R.id.title_text));
        assertEquals("", shown(second, R.id.shoutcast_text));
    }

    @Test
    public void shareSendsTheStreamsTextIntent() throws Exception {
        Activity radio = openFromDrawer();
        row(radio).performClick();
        deliverCommands();

        // The share item is clicked after the stream is playing.
        shadowOf(radio).clickMenuItem(R.id.share);

        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String title = app.getResources().getStringArray(R.array.Radio58607_track_titles)[0];
        // The shared text is listening_to formatted with the title, then a space and the stream
        // URI.
        assertEquals(app.getString(R.string.listening_to, title) + " " + stream(), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
