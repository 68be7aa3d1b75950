/*
 * Drives AudioCacheService under Robolectric against a local HttpServer whose replies depend on
 * the path: audio bytes, an HTML page, a redirect or a 404. A receiver collects the service's
 * local broadcasts. runNextStarted takes intents from the application's started-service queue:
 * cache intents go to the one created service, other IntentServices are built and run at once, and
 * the rest are only recorded as played. await repeats this until the wanted broadcast arrives. The
 * last three tests call HttpUtils and AudioCacheMap directly.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The download cache, driven by the intents the screens send to AudioCacheService. Services the
 * code starts are run in the order they were started, as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Application package; every action and extra below is built from it and must equal the names
     * the service uses.
     */
    private static final String P = "com.dalvitix.dev9.englishaudiobiblekjv";
    private static final String FROM_URI = P + ".extra.FROM_URI";
    private static final String TO_PATH = P + ".extra.TO_PATH";
    private static final String FILENAME = P + ".extra.FILENAME";
    private static final String ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST = P + ".AudioCache.broadcast.";
    /**
     * Body of every audio reply. It is 27 bytes, which the partial-copy test divides by 3.
     */
    private static final byte[] AUDIO = "ID3 placeholder audio bytes".getBytes();

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> played = new ArrayList<>();
    /**
     * The IntentServices that ran, by class, so tests can inspect their foreground notifications.
     */
    private final Map<Class<?>, Service> ran = new HashMap<>();
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;
    /**
     * Incremented for each intent delivered to the cache service, as the system numbers start
     * requests.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the server take a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each request is stored as path plus Accept header, so tests check both what was
            // fetched and which types were asked for.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = AUDIO;
            int status = 200;
            if (path.startsWith("/page")) {
                // An HTML type in mixed case with a charset. The download of /page.mp3 must be
                // refused despite its .mp3 name.
                exchange.getResponseHeaders().set("Content-Type", "Text/HTML; charset=UTF-8");
                body = "<html></html>".getBytes();
            } else if (path.startsWith("/moved")) {
                // A relative redirect to the audio path; redirectIsFollowed expects this target as
                // the second request.
                exchange.getResponseHeaders().set("Location", "/audio/chapter2.mp3");
                status = 302;
                body = new byte[0];
            } else if (path.startsWith("/missing")) {
                status = 404;
                body = new byte[0];
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            // A length of -1 tells HttpExchange that no body follows, which the empty bodies of
            // the 302 and 404 replies need.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED",
                "LOADED", "CANCELLED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created. Starts reach it through onStartCommand in runNextStarted, so every test
        // talks to this one instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears the static cache registrations for every file name the tests use, so a map
        // registered in one test does not leak into the next.
        for (String name : new String[] {"audio_cache.dat", "Audio39249_cache.dat", ""}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intent a screen sends for its download menu item. */
    private Intent download(String uri) {
        Intent intent = new Intent(P + ".AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class);
        intent.putExtra(FROM_URI, uri);
        // Off by default, so a download starts playback only where a test turns it on.
        intent.putExtra(P + ".extra.AUTOPLAY", false);
        return intent;
    }

    private Intent cacheRequest(String action, String filename) {
        return new Intent(P + ".AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(FILENAME, filename);
    }

    /** Runs the next service the code started, as the system would. */
    private boolean runNextStarted() throws Exception {
        // Runs posted main-thread work first, since that work may start further services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return false;
        }
        Class<?> type = Class.forName(next.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            // Cache intents go to the live instance instead of a new one, so its cache state
            // carries over between requests.
            service.onStartCommand(next, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type) && type != AudioService.class) {
            @SuppressWarnings("unchecked")
            IntentService started = Robolectric.buildIntentService(
                    (Class<IntentService>) type, next).create().handleIntent().get();
            ran.put(type, started);
        } else {
            // Recorded without running, for example the AudioService PLAY intent sent after an
            // autoplay download.
            played.add(next);
        }
        return true;
    }

    /**
     * Runs only the first queued service; anything it queues is left to await.
     */
    private void start(Intent intent) throws Exception {
        app.startService(intent);
        runNextStarted();
    }

    /** Runs the started services and the main looper until the cache service broadcasts. */
    private Intent await(String action) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds, because downloads finish on other
        // threads.
        for (int i = 0; i < 500; i++) {
            while (runNextStarted()) {
                // run every queued service
            }
            for (Intent broadcast : broadcasts) {
                if (broadcast.getAction().equals(BROADCAST + action)) {
                    return broadcast;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + action + " broadcast; got " + actions());
        return null;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private String downloaded(String path) throws Exception {
        start(download(url(path)));
        return await("DOWNLOADED").getStringExtra(TO_PATH);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheFolderAndPlaysIt() throws Exception {
        Intent play = new Intent(P + ".audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + ".extra.TRACK_INDEX", 2);
        Intent intent = download(url("/audio/chapter1.mp3"));
        intent.putExtra(P + ".extra.AUTOPLAY", true);
        // After the download the service sends this PendingIntent, which shows up in played as a
        // PLAY intent for track 2.
        intent.putExtra(P + ".extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0));
        start(intent);

        Intent done = await("DOWNLOADED");
        assertEquals(url("/audio/chapter1.mp3"), done.getStringExtra(FROM_URI));
        File file = new File(done.getStringExtra(TO_PATH));
        assertEquals(new File(service.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(Collections.singletonList("/audio/chapter1.mp3 audio/*"), requests);
        // DOWNLOADING must come right before DOWNLOADED, with nothing between them.
        assertEquals(actions().indexOf("DOWNLOADING") + 1, actions().indexOf("DOWNLOADED"));
        assertEquals(1, played.size());
        assertEquals(P + ".audio.action.PLAY", played.get(0).getAction());
        assertEquals(2, played.get(0).getIntExtra(P + ".extra.TRACK_INDEX", -1));

        // A second download of the same uri sends no request and no PLAY, only ALREADY_IN_CACHE
        // with the same path.
        start(download(url("/audio/chapter1.mp3")));
        Intent again = await("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), again.getStringExtra(TO_PATH));
        assertEquals(1, requests.size());
        assertEquals(1, played.size());
        // Nothing is downloaded, so the service does not go back to the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsMadeBeforeTheFirstCacheFileStayInIt() throws Exception {
        String path = downloaded("/audio/chapter1.mp3");
        // The screen, once bound, picks the shared file, which is not on disk yet.
        service.changeFile("audio_cache.dat");
        // Loading the missing file fails, yet the earlier entry must survive with its path.
        await("ERROR");
        assertTrue(service.isCached(url("/audio/chapter1.mp3")));
        assertEquals(path, service.getFilePath(url("/audio/chapter1.mp3")));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = new File(downloaded("/audio/chapter1.mp3"));
        assertTrue(file.exists());

        start(new Intent(P + ".AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, url("/audio/chapter1.mp3")));
        Intent deleted = await("DELETED");
        assertEquals(url("/audio/chapter1.mp3"), deleted.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(url("/audio/chapter1.mp3")));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsGoneIsStillAnnounced() throws Exception {
        File file = new File(downloaded("/audio/chapter1.mp3"));
        start(new Intent(P + ".AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, url("/audio/chapter1.mp3")));
        // The screen is left and unbinds before the file is gone.
        controller.destroy();

        assertEquals(file.getPath(), await("DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
    }

    @Test
    public void cancellingAQueuedDownloadIsNoError() throws Exception {
        start(download(url("/audio/chapter1.mp3")));
        // The cancel reaches the downloader before it takes up the download, so it stops nothing.
        service.cancelDownload(url("/audio/chapter1.mp3"));

        await("DOWNLOADED");
        // Drains the queue so the cancel is handled after the download; it must neither raise
        // ERROR nor undo DOWNLOADED.
        while (runNextStarted()) {
            // the cancel request
        }
        assertFalse(actions().contains("ERROR"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.cache.getStatus(url("/audio/chapter1.mp3")));
    }

    @Test
    public void savedCacheLoadsBackTheSameMap() throws Exception {
        String path = downloaded("/audio/chapter1.mp3");
        // Adds an entry in the ERROR state, so the saved map holds both a downloaded and a failed
        // item.
        start(download(url("/missing.mp3")));
        await("ERROR");

        start(cacheRequest("SAVE_CACHE", "audio_cache.dat"));
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(FILENAME));
        // The saver ran as its own IntentService and showed a foreground notification while
        // saving.
        assertNotNull(shadowOf(ran.get(AudioCacheSaver.class)).getLastForegroundNotification());

        // Unregistered first, so LOAD_CACHE must read the file from disk; assertNotSame then shows
        // that a new map was built.
        AudioCacheService.registerCache("audio_cache.dat", null);
        start(cacheRequest("LOAD_CACHE", "audio_cache.dat"));
        while (runNextStarted()) {
            // the loader registers the map it read
        }
        AudioCacheMap loaded = AudioCacheService.findCache("audio_cache.dat");
        assertNotNull(loaded);
        assertNotSame(service.cache, loaded);
        for (String uri : new String[] {url("/audio/chapter1.mp3"), url("/missing.mp3")}) {
            CacheItem saved = service.getCacheItem(uri);
            CacheItem item = loaded.getItem(uri);
            // State, file name and cached flag must each survive the round trip.
            assertEquals(saved.state, item.state);
            assertEquals(saved.fileName, item.fileName);
            assertEquals(saved.cached, item.cached);
        }
        assertEquals(path, loaded.getFilePath(url("/audio/chapter1.mp3")));
        assertTrue(loaded.isCached(url("/audio/chapter1.mp3")));
        assertEquals(CacheItem.CacheState.ERROR, loaded.getStatus(url("/missing.mp3")));
    }

    @Test
    public void notFoundAndRefusedTypesEndInErrorWithTheirMessage() throws Exception {
        start(download(url("/missing.mp3")));
        // The 404 failure carries the status code in its message.
        assertTrue(await("ERROR").getStringExtra(ERROR_MESSAGE).contains("404"));

        broadcasts.clear();
        start(download(url("/page.mp3")));
        assertEquals("Unacceptable content-type.", await("ERROR").getStringExtra(ERROR_MESSAGE));
        assertFalse(actions().contains("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.ERROR, service.cache.getStatus(url("/page.mp3")));
        // The refused download must leave no file in the cache directory.
        File[] left = new File(service.cache.getDirectory()).listFiles();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        String path = downloaded("/moved.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("/audio/chapter2.mp3 audio/*", requests.get(1));
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() throws Exception {
        start(cacheRequest("LOAD_CACHE", "audio_cache.dat"));
        await("ERROR");
        // A failed load registers no map under that name.
        assertNull(AudioCacheService.findCache("audio_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        service.changeFile("audio_cache.dat");
        await("ERROR"); // the new current file is not on disk yet
        start(download(url("/audio/chapter1.mp3")));
        // The screen switches files while the download is queued.
        service.changeFile("Audio39249_cache.dat");

        Intent done = await("DOWNLOADED");
        // The updater wrote the finished download into audio_cache.dat on disk, while the current
        // map, now the other file, does not track it.
        assertNotNull(shadowOf(ran.get(AudioCacheUpdater.class)).getLastForegroundNotification());
        AudioCacheMap other = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"), null);
        assertTrue(other.isCached(url("/audio/chapter1.mp3")));
        assertEquals(done.getStringExtra(TO_PATH), other.getFilePath(url("/audio/chapter1.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(url("/audio/chapter1.mp3")));
        assertFalse(service.isTracked(url("/audio/chapter1.mp3")));
    }

    @Test
    public void cancelledCopyLeavesNoPartialFile() throws Exception {
        File file = new File(app.getCacheDir(), "part.mp3");
        HttpURLConnection connection = HttpUtils.openConnection(url("/audio/chapter1.mp3"),
                null, null, 30000, 60000);
        final List<Long> progress = new ArrayList<>();
        HttpUtils.downloadToFile(connection, file, new HttpUtils.DownloadListener() {
            // -2 until setTotalBytes runs, so a buffer sized too early would get (int) -2 / 3 = 0
            // bytes instead of a third of the body.
            long total = -2;

            @Override
            public int getBufferSize() {
                // The total is known before the buffer is sized.
                return (int) total / 3;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total = totalBytes;
            }

            @Override
            public boolean onProgress(long progressBytes) {
                progress.add(progressBytes);
                return true;
            }
        });
        // With 27 bytes the buffer is 9. A single report of 9 shows the copy stopped after the
        // first chunk once onProgress returned true, and the file check below shows the partial
        // file was removed.
        assertEquals(Collections.singletonList((long) AUDIO.length / 3), progress);
        assertFalse(file.exists());
    }

    @Test
    public void filePathsResolveKeysAbsoluteAndRelativeNames() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath("http://host/a.mp3", "/data/a.mp3");
        assertEquals("/data/a.mp3", map.getFilePath("http://host/a.mp3"));
        // An absolute path that is not a key comes back unchanged, a bare name is resolved inside
        // the cache directory, and null gives an empty path.
        assertEquals("/data/b.mp3", map.getFilePath("/data/b.mp3"));
        assertEquals(new File(map.getDirectory(), "c.mp3").getPath(), map.getFilePath("c.mp3"));
        assertEquals("", map.getFilePath(null));
        String created = map.createFilePath("http://host/x/a.mp3");
        assertTrue(created.endsWith(".mp3"));
        // The same file name under two different urls must get two different cache paths.
        assertFalse(created.equals(map.createFilePath("http://host/y/a.mp3")));
    }

    @Test
    public void mergeKeepsTheDownloadedFileAndDeletesTheDuplicate() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Records each deletion the map reports as "key path flag".
        AudioCacheMap ours = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        AudioCacheMap theirs = new AudioCacheMap(null);
        File mine = new File(app.getCacheDir(), "mine.mp3");
        File other = new File(app.getCacheDir(), "other.mp3");
        for (File file : new File[] {mine, other}) {
            // Both files are created empty so the test can see which one the merge deletes.
            new FileOutputStream(file).close();
        }
        ours.setFilePath("k", mine.getPath());
        ours.setDownloaded("k", true);
        theirs.setFilePath("k", other.getPath());
        theirs.setDownloaded("k", true);
        // In the other map "gone" points at a file that does not exist, while ours marks it
        // downloaded; after the merge ours must still count it as cached.
        theirs.setFilePath("gone", "/nowhere.mp3");
        ours.setDownloaded("gone", true);
        // An entry found only in the other map is copied in with its QUEUED state.
        theirs.setStatus("new", CacheItem.CacheState.QUEUED);

        ours.mergeFrom(theirs);
        assertEquals(mine.getPath(), ours.getFilePath("k"));
        // For "k" both maps hold a downloaded file. The merge keeps ours and deletes theirs,
        // reporting it once with the flag true.
        assertEquals(Collections.singletonList("k " + other.getPath() + " true"), deleted);
        assertFalse(other.exists());
        assertTrue(ours.isCached("gone"));
        assertEquals(CacheItem.CacheState.QUEUED, ours.getStatus("new"));
    }
}
