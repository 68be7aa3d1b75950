/*
 * Drives Playlist through navigation, shuffle comparison, a JSON save and load round trip and
 * cancellation, and AudioItem through a Parcel round trip, all under Robolectric. Each test works
 * on one instance through calls in a fixed order, so the index and modes set by earlier steps are
 * what later asserts depend on. The save and cancel tests write a named file through the
 * application context, then read it back under the same name with a fresh PlaylistLoader.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and the service rely on: moving through the list, saving and loading. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application that PlaylistBuilder, save and load take as their context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a list of size tracks named chapter_1.mp3 to chapter_N.mp3, all of type asset; the
     * navigation test shows a new list starts at index 0.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "chapter_" + (i + 1) + ".mp3";
            titles[i] = "Chapter " + (i + 1);
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio39249/list", "Genesis");
        // The titles array is passed twice, so each track's description equals its title.
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        assertEquals(0, p.getCurrentIndex());
        // previous from index 0 wraps to the last index, which is 2 for three tracks.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // A manual move wraps from the last track to the first whatever the repeat mode.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // With ONE_TRACK an automatic advance replays the same track: next still returns true and
        // the index stays 2.
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an automatic advance from the last track, index 2, back to 0.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With OFF an automatic advance past the last track returns false and leaves the index at
        // -1, so getCurrentItem then gives null.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void shuffleChangesThePlayOrderButNotThePositions() {
        Playlist p = playlist(10);
        AudioItem third = p.getItem(2);
        // The mode is set before shuffle() is called.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Shuffling changes only the play order; getItem still returns the same track at each
        // position.
        assertEquals(third, p.getItem(2));
        Set<Integer> visited = new HashSet<>();
        // Ten manual moves over ten tracks visit ten distinct indexes, so the shuffled order
        // covers every track once.
        for (int i = 0; i < 10; i++) {
            visited.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(10, visited.size());

        Playlist copy = playlist(10);
        // Two lists built alike count as the same playlist while one is shuffled, but matches is
        // false; once both are SEQUENTIAL, hasSameOrder holds.
        assertTrue(copy.isSamePlaylist(p));
        assertFalse(copy.matches(p));
        copy.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(copy.hasSameOrder(p));
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Radio58607/radio_playlist";
        builder.ownerClassName = "com.dalvitix.dev9.englishaudiobiblekjv.Radio58607";
        builder.description = "KJV";
        builder.imageUrl = "http://127.0.0.1/cover.png";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The descriptions cover an empty string, text and null; the three types map to isAsset,
        // isLiveStream and isDownloadable in the loaded items.
        builder.addTracks(new String[] {"intro.mp3", "http://127.0.0.1:8000/stream", "http://127.0.0.1/a.mp3"},
                new String[] {"Intro", "Live", "File"}, new String[] {"", "Live radio", null},
                new String[] {"asset", "live_stream", "remote_file"});
        Playlist saved = builder.build();
        // A non-zero index, so the loaded index of 1 shows it was saved rather than defaulted.
        saved.setCurrentIndex(1);

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.save(context, "test_playlist.json");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(context, "test_playlist.json");
        assertFalse(reader.hasFailed());
        // The loader that read the file reports the same timestamp as the one that wrote it.
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist loaded = reader.getPlaylist(context);

        assertNotSame(saved, loaded);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals("Radio58607/radio_playlist", loaded.folder);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals("KJV", loaded.description);
        assertEquals(saved.imageUrl, loaded.imageUrl);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // A loaded list comes back Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        assertEquals(3, loaded.size());
        assertTrue(loaded.getItem(1).type.isLiveStream());
        assertTrue(loaded.getItem(2).isDownloadable());
        assertTrue(loaded.getItem(0).isAsset());
        // A null description stays null through save and load; it is not turned into an empty
        // string.
        assertNull(loaded.getItem(2).description);
        assertTrue(loaded.hasSameOrder(saved));
        // indexOfUri finds the third track, index 2, by its uri.
        assertEquals(2, loaded.indexOfUri("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void cancelledTasksStopAndStayCancelled() throws Exception {
        new Playlist.PlaylistLoader(playlist(2)).save(context, "cancel_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The loader is marked CANCELLED before load runs: it stays cancelled and getPlaylist
        // gives null even though the file exists.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "cancel_playlist.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // Cancelling before addTracks still lets build return a playlist, but it has no tracks;
        // null titles, descriptions and types are passed here.
        builder.cancel();
        Playlist p = builder.addTracks(new String[] {"a", "b"}, null, null, null).build();
        assertTrue(builder.isCancelled());
        assertEquals(0, p.size());
    }

    @Test
    public void itemSurvivesTheSavedInstanceState() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "B", AudioItem.SourceType.REMOTE_FILE);
        item.year = "1611";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound before createFromParcel reads it.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The parcel round trip keeps year as well as the constructor fields.
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("1611", copy.year);
        // Two empty items are never isSameAs each other.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
