/*
 * Binds a three-track playlist, with index 1 current, to a RecyclerView through TrackListAdapter
 * and checks each row's title, description and activated state, then that a tap and a long press
 * reach their listeners with the row position.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    @Test
    public void rowsShowTitlesMarkCurrentAndReachListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] titles = { "One", "Two", "Three" };
        Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(new String[] { "a.mp3", "b.mp3", "c.mp3" },
                titles, new String[] { "d1", "d2", "d3" }, new String[] { "ASSET", "ASSET", "ASSET" }).build();
        playlist.setCurrentIndex(1);
        List<String> calls = new ArrayList<String>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The tap listener gets the position, the menu listener a menu and the position; both log
        // into calls.
        list.setAdapter(new TrackListAdapter(activity, p -> calls.add("tap " + p),
                (menu, p) -> calls.add("menu " + p), playlist, R.layout.audio_list_row_audio600908));
        activity.setContentView(list);
        // Measured and laid out by hand at 480 by 800 so all three rows are created and bound
        // without a frame pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals("d" + (i + 1), ((TextView) row.findViewById(R.id.row_description)).getText().toString());
            // Only the current track's row, index 1, is activated.
            assertEquals(i == 1, row.isActivated());
        }
        list.getChildAt(2).performClick();
        list.getChildAt(0).performLongClick();
        assertEquals(Arrays.asList("tap 2", "menu 0"), calls);
    }
}
