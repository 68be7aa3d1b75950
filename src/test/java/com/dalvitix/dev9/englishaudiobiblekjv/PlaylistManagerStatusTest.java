/*
 * LOAD failure tests for Audio39249's manager, and CANCEL tests. Files are written to the
 * manager's path and LOAD is started each time, reading STATUS from PLAYLIST_NOT_LOADED or ERROR
 * and comparing it with getStatus.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LOAD's failure branches and CANCEL, as the screen Audio39249 meets them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerStatusTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own harness, receiver and
     * service.
     */
    private final PlaylistManagerHarness pm;

    public PlaylistManagerStatusTest() throws Exception {
        pm = new PlaylistManagerHarness("Audio39249");
    }

    @After
    public void tearDown() {
        pm.finish();
    }

    private File playlistFile() {
        // The same file the manager reads, given by the FILENAME extra in the files directory.
        return new File(pm.context.getFilesDir(), pm.fileName());
    }

    private void write(String text) throws Exception {
        FileOutputStream out = new FileOutputStream(playlistFile());
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private String notLoadedStatus() throws Exception {
        // A maximum age of 86400000 ms, which is 24 hours.
        pm.start(pm.loadIntent(86400000L));
        return pm.await("PLAYLIST_NOT_LOADED").getStringExtra(PlaylistManagerHarness.EXTRA + "STATUS");
    }

    @Test
    public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
        // No file has been written yet, so LOAD reports NOT_FOUND.
        assertEquals("NOT_FOUND", notLoadedStatus());
        assertEquals(PlaylistStatus.NOT_FOUND, pm.getStatus());

        // A file saved two days ago is older than the day LOAD accepts.
        new Playlist.PlaylistLoader(pm.seed()).save(pm.context, pm.fileName());
        JSONObject json = new JSONObject(new String(
                java.nio.file.Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        // 2 × 86400000 = 172800000 ms back, twice the 86400000 that LOAD is given.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(json.toString());
        // Without clearing, await would return the earlier NOT_FOUND broadcast first.
        pm.received.clear();
        assertEquals("STALE", notLoadedStatus());

        // A cut-off JSON array that cannot be parsed.
        write("{\"id\": \"Audio39249/playlist\", \"items\": [");
        pm.received.clear();
        assertEquals("ERROR_LOADING", notLoadedStatus());
        assertEquals(PlaylistStatus.ERROR_LOADING, pm.getStatus());
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionQueuedBehindIt() throws Exception {
        new Playlist.PlaylistLoader(pm.seed()).save(pm.context, pm.fileName());
        // The manager is given the seed the screen would hand over.
        pm.setCurrentPlaylist(pm.seed());

        pm.start(pm.cancelIntent());
        // Sent right after CANCEL; the test expects it to end in CANCELLED_LOADING rather than a
        // load.
        pm.start(pm.loadIntent(0L));
        Intent error = pm.await("ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(PlaylistManagerHarness.EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, pm.getStatus());

        pm.received.clear();
        // A later EXPAND is also expected to report cancellation, as CANCELLED_EXPANDING.
        pm.start(pm.expandIntent());
        error = pm.await("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(PlaylistManagerHarness.EXTRA + "STATUS"));
    }
}
