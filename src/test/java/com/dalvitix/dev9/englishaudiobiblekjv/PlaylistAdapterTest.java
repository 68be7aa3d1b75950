/*
 * A PlaylistAdapter test. It builds a Playlist from the Audio39249 track arrays, sets track 1 as
 * current and paused, and binds the list to a RecyclerView laid out at a fixed size. It then
 * checks row text and the current-row marking, and the positions that reach the click and
 * context-menu listeners.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The track list of a screen: rows from the playlist, taps and long presses reported by position. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    /**
     * Both listeners append here, so the list records the order of their calls as well as the
     * positions.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void listsThePlaylistAndReportsTapsAndLongPresses()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // Set before build(). The same layout of path is what PlaylistManagerHarness.seed produces
        // for this screen.
        builder.path = "Audio39249/playlist_341749_214224_39249";
        Playlist playlist = builder.addTracks(activity, R.array.Audio39249_track_files, R.array.Audio39249_track_titles, R.array.Audio39249_track_descriptions, R.array.Audio39249_track_types).build();
        // Row 1 becomes current. Together with Paused, this is what the asserts below expect: a
        // visible playback_state and an activated row there, and a hidden indicator on row 0.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // As a screen does: the activity is both listeners, the row layout is the screen's alias.
        recyclerView.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ContextMenuListener()
        {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position)
            {
                events.add("menu " + position);
                // The menu item's id carries the row position, with group 6 and order 0.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }, new PlaylistAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                events.add("click " + position);
            }
        }, playlist, R.layout.audio_list_row_audio39249));
        activity.setContentView(recyclerView);
        // RecyclerView creates no child rows until it is measured and laid out, so it is given an
        // exact 480 by 800 pixel box.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);

        assertEquals(3, recyclerView.getChildCount());
        View row = recyclerView.getChildAt(1);
        // The second row's text comes from the second entries of the titles and descriptions
        // arrays.
        assertEquals("Chapter 2", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Genesis chapter 2", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.playback_state).getVisibility());
        assertTrue(row.isActivated());
        assertEquals(View.GONE, recyclerView.getChildAt(0).findViewById(R.id.playback_state).getVisibility());

        // The click on row 2 comes before the long press on row 1, so the trace must be "click 2"
        // then "menu 1". The long press reaches onCreateItemContextMenu because it builds the
        // row's context menu.
        recyclerView.getChildAt(2).performClick();
        row.performLongClick();
        assertEquals("[click 2, menu 1]", events.toString());
    }
}
