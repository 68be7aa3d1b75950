/*
 * Test support for any screen's "<screen>_PlaylistManager" service, found by class name. Action,
 * broadcast and extra names and resource ids are all built from the screen name. The constructor
 * registers one receiver for five broadcasts, so everything sent after that lands in received.
 * start reuses one service instance with rising start ids. await and drain run the main looper,
 * where local broadcasts are delivered. Static state of the manager is reached by reflection.
 * finish must run after each test to unregister the receiver and destroy the service.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives a screen's PlaylistManager with the intents its screen sends (startService through
 * Robolectric's ServiceController) and records the local broadcasts its PlaylistManagerReceiver
 * filters on.
 */
class PlaylistManagerHarness {
    static final String PKG = "com.dalvitix.dev9.englishaudiobiblekjv";
    /**
     * Prefix of every extra key, e.g. EXTRA + "STATUS".
     */
    static final String EXTRA = PKG + ".PlaylistManager.extra.";

    final String screen;
    final Class<? extends Service> managerClass;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keeps every broadcast until a test clears it. await searches it from the start, so tests
     * clear it between phases.
     */
    final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<? extends Service> controller;
    /**
     * Rises by one with each start, like successive startService calls: 1, 2, 3 and so on.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    PlaylistManagerHarness(String screen) throws Exception {
        this.screen = screen;
        // Example: "Audio39249" loads
        // "com.dalvitix.dev9.englishaudiobiblekjv.Audio39249_PlaylistManager". A screen without
        // such a class throws ClassNotFoundException here.
        managerClass = (Class<? extends Service>) Class.forName(PKG + "." + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter(broadcast("PLAYLIST_LOADED"));
        filter.addAction(broadcast("PLAYLIST_NOT_LOADED"));
        filter.addAction(broadcast("PLAYLIST_SAVED"));
        filter.addAction(broadcast("PLAYLIST_EXPANDED"));
        filter.addAction(broadcast("ERROR"));
        // An intent with no categories matches any filter, but one with categories matches only if
        // the filter lists each of them. Adding DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    String action(String name) {
        // Example: "…Audio39249.PlaylistManager.action.EXPAND".
        return PKG + "." + screen + ".PlaylistManager.action." + name;
    }

    String broadcast(String name) {
        return PKG + "." + screen + ".PlaylistManager.broadcast." + name;
    }

    String fileName() {
        return screen + "_playlist.json";
    }

    int array(String suffix) {
        // Example: suffix "files" looks up the array "Audio39249_track_files". It gives 0 if the
        // screen has no such array.
        return context.getResources().getIdentifier(screen + "_track_" + suffix, "array", PKG);
    }

    /** The seed the screen hands over before EXPAND: path, modes and owner, but no tracks. */
    Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // substring(5) drops the first five characters, so "Audio39249" gives
        // "Audio39249/playlist_341749_214224_39249". Any "Radio" screen gets the one fixed radio
        // path.
        builder.path = screen.startsWith("Radio")
                ? "Radio58607/radio_playlist_341749_214224_58607"
                : screen + "/playlist_341749_214224_" + screen.substring(5);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.ownerClassName = PKG + "." + screen;
        return builder.build();
    }

    Intent expandIntent() {
        Intent intent = new Intent(action("EXPAND"), null, context, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", fileName());
        // Asks the manager to save after expanding, so PLAYLIST_SAVED is expected as well as
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    Intent loadIntent(long maxAgeMillis) {
        Intent intent = new Intent(action("LOAD"), null, context, managerClass);
        intent.putExtra(EXTRA + "FILENAME", fileName());
        // The oldest saved file LOAD may accept, in milliseconds. The status tests use it to
        // provoke STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    Intent cancelIntent() {
        return new Intent(action("CANCEL"), null, context, managerClass);
    }

    /** startService(intent): onStartCommand on the main thread, onHandleIntent on the worker. */
    void start(Intent intent) {
        // The service is built with the first intent only. Later starts reuse the same instance,
        // so every intent joins one worker queue in the order sent.
        if (controller == null) {
            controller = Robolectric.buildService(managerClass, intent).create();
        }
        // flags 0 and a new start id, as a real startService gives.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the main looper until a broadcast with this action has arrived. */
    Intent await(String broadcastName) throws InterruptedException {
        String wanted = broadcast(broadcastName);
        // Polls for up to 10 seconds, every 5 ms. Each round idles the main looper, which delivers
        // any local broadcasts posted there, then scans everything received so far.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (wanted.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        // The message names the last action seen, to show how far the manager got.
        throw new AssertionError("no " + broadcastName + " from " + screen + "_PlaylistManager, got "
                + (received.isEmpty() ? "nothing" : received.get(received.size() - 1).getAction()));
    }

    /** Waits until the worker has handled every intent started so far, then delivers its broadcasts. */
    void drain() throws Exception {
        // The service's private worker looper, the one on which onHandleIntent runs.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        final CountDownLatch done = new CountDownLatch(1);
        // A looper runs its messages in order, so this runnable counts down only after every
        // intent queued before it has been handled.
        new Handler((Looper) looper.get(controller.get())).post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError(screen + "_PlaylistManager did not finish its intents");
        }
        // Broadcasts the worker sent are delivered only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATUS of every ERROR broadcast received, in order. */
    List<String> errorStatuses() {
        // STATUS is null for an ERROR broadcast without it.
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (broadcast("ERROR").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private Method staticMethod(String name) {
        // Matched by name only, and the first match is used; invoke(null, …) then works for static
        // methods.
        for (Method m : managerClass.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(screen + "_PlaylistManager has no " + name);
    }

    void setCurrentPlaylist(Playlist playlist) throws Exception {
        staticMethod("setCurrentPlaylist").invoke(null, playlist);
    }

    Playlist getCurrentPlaylist() throws Exception {
        return (Playlist) staticMethod("getCurrentPlaylist").invoke(null);
    }

    PlaylistStatus getStatus() throws Exception {
        // getStatus takes a Context, so the application is handed over in a ContextWrapper.
        return (PlaylistStatus) staticMethod("getStatus").invoke(null, new ContextWrapper(context));
    }

    void finish() {
        // A fresh LOAD registers the playlist with AudioService for good; drop it for the next test.
        AudioService.onPlaylistExpanded(seed());
        // Unregistering keeps later harnesses' broadcasts out of this one's list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (controller != null) {
            // Destroying the IntentService also quits its worker looper.
            controller.destroy();
        }
    }
}
