/*
 * Parameterised EXPAND and LOAD tests, with one PlaylistManagerHarness per screen name. One test
 * chains EXPAND, save and LOAD, then compares the loaded tracks with the arrays and the expanded
 * list. Another loads an empty JSON object. A third sends CANCEL before EXPAND and uses drain, so
 * every broadcast is counted rather than just the first.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * EXPAND and LOAD of every screen's PlaylistManager, driven by the intents the screen sends: the
 * seed is expanded from the screen's four track arrays, saved to its json file, and loaded back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Ids 39249 to 39316 inclusive are 68 values; skipping two leaves 66 Audio screens, and
        // Radio58607 makes 67.
        for (int id = 39249; id <= 39316; id++) {
            if (id != 39261 && id != 39264) {
                screens.add(new Object[] {"Audio" + id});
            }
        }
        screens.add(new Object[] {"Radio58607"});
        return screens;
    }

    private final PlaylistManagerHarness pm;

    public PlaylistManagerTest(String screen) throws Exception {
        pm = new PlaylistManagerHarness(screen);
    }

    @After
    public void tearDown() {
        pm.finish();
    }

    @Test
    public void expandSavesThePlaylistAndLoadGivesItBack() throws Exception {
        String[] files = pm.context.getResources().getStringArray(pm.array("files"));
        String[] types = pm.context.getResources().getStringArray(pm.array("types"));
        Playlist seed = pm.seed();
        // The seed is handed over before EXPAND, as the screen does.
        pm.setCurrentPlaylist(seed);

        pm.start(pm.expandIntent());
        // await searches the whole received list, so EXPANDED and SAVED are found whatever their
        // order of arrival.
        Intent expanded = pm.await("PLAYLIST_EXPANDED");
        assertEquals(seed.id, expanded.getStringExtra(PlaylistManagerHarness.EXTRA + "PLAYLIST_ID"));
        Intent saved = pm.await("PLAYLIST_SAVED");
        assertEquals(pm.fileName(), saved.getStringExtra(PlaylistManagerHarness.EXTRA + "FILENAME"));
        assertTrue(new File(pm.context.getFilesDir(), pm.fileName()).isFile());
        assertEquals(PlaylistStatus.SAVED, pm.getStatus());
        Playlist expandedPlaylist = pm.getCurrentPlaylist();
        // Expansion must make one track per entry of the files array.
        assertEquals(files.length, expandedPlaylist.size());
        assertEquals(seed.folder, expandedPlaylist.folder);

        // The file was just saved, so it lies well inside the 24 hours allowed and loads as FRESH.
        pm.start(pm.loadIntent(86400000L));
        Intent loaded = pm.await("PLAYLIST_LOADED");
        assertEquals(seed.id, loaded.getStringExtra(PlaylistManagerHarness.EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, pm.getStatus());
        Playlist playlist = pm.getCurrentPlaylist();
        // LOAD must set a new playlist read from the file, not keep the expanded instance.
        assertNotSame(expandedPlaylist, playlist);
        assertTrue(playlist.isSamePlaylist(seed));
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getItem(i).uri);
            // Each type string becomes a source type through fromString, in array order.
            assertEquals(AudioItem.SourceType.fromString(types[i]), playlist.getItem(i).type);
            assertTrue(playlist.getItem(i).isSameAs(expandedPlaylist.getItem(i)));
        }
    }

    @Test
    public void loadOfAFileWithoutAPlaylistEndsInErrorLoading() throws Exception {
        // Valid JSON without id and items: the loader fails without throwing.
        FileOutputStream out = new FileOutputStream(new File(pm.context.getFilesDir(), pm.fileName()));
        // An empty object, which still parses as JSON.
        out.write("{}".getBytes(StandardCharsets.UTF_8));
        out.close();

        pm.start(pm.loadIntent(86400000L));
        Intent notLoaded = pm.await("PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(PlaylistManagerHarness.EXTRA + "STATUS"));
        // A status left at LOADING would keep the screen from ever sending LOAD again.
        assertEquals(PlaylistStatus.ERROR_LOADING, pm.getStatus());
    }

    @Test
    public void expandAfterCancelReportsOnlyTheCancel() throws Exception {
        pm.setCurrentPlaylist(pm.seed());

        pm.start(pm.cancelIntent());
        pm.start(pm.expandIntent());
        // drain waits for the worker to finish instead of stopping at the first ERROR, so any
        // further broadcast would also be counted.
        pm.drain();
        // singletonList demands exactly one ERROR, and that one must be CANCELLED_EXPANDING.
        assertEquals(Collections.singletonList("CANCELLED_EXPANDING"), pm.errorStatuses());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, pm.getStatus());
    }
}
