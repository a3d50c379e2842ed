/*
 * Drives the Audio598130 screen from a launcher start, with every plain HTTP request routed
 * through a local server that serves either a one-entry M3U playlist or fake audio bytes. setUp
 * starts the server, points the JVM proxy properties at it and starts the screen. tearDown clears
 * the properties and stops the server. Each helper that acts calls host.run() before returning, so
 * the asserts see the finished work. The tests cover the playlist expansion and its saved file,
 * refresh, tap-to-play and the row context menu.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio598130 screen's own jobs: its playlist through its own manager, play, refresh, context menu, track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio598130Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts requests for paths ending in .m3u. Tests read it to tell a fresh expansion apart from
     * a load of the saved playlist.
     */
    private int playlistFetches;
    private AppHost host;
    private ActivityController<Audio598130> controller;
    private Audio598130 activity;

    @Before
    public void setUp() throws Exception {
        // The screen's remote files and its M3U playlist are fetched through a local proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean m3u = exchange.getRequestURI().getPath().endsWith(".m3u");
            playlistFetches += m3u ? 1 : 0;
            // The M3U body holds a single entry titled Radio, which appears as the fourth row
            // after expansion.
            byte[] body = (m3u ? "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/one\n" : "ID3 not really an mp3").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The standard http.proxyHost and http.proxyPort properties send plain HTTP traffic to the
        // local server, whatever host the URL names. They stay set for the whole process until
        // tearDown clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        host = new AppHost();
        start();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio598130.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        host.run();
    }

    private AudioService player() {
        return (AudioService) host.service(new ComponentName(app, AudioService.class));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Reads titles from the adapter's items rather than from row views, so rows that are
            // not laid out still count.
            titles.add(((AudioItem) ((TrackListAdapter) rows.getAdapter()).getItem(i)).title);
        }
        return titles;
    }

    private void context(int group, int position) {
        // The item id is the row position, and the group id selects the job.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void itsManagerExpandsThePlaylistThenLoadsItsFile() {
        List<String> expanded = Arrays.asList("Silent track", "Remote track", "Live stream", "Radio");
        assertEquals(expanded, titles());
        // One fetch so far. After the restart below the count must stay at one, showing the list
        // came from the saved JSON file and not from a second expansion.
        assertEquals(1, playlistFetches);
        assertTrue(new File(app.getFilesDir(), "Audio598130_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio598130_PlaylistManager.readStatus(activity));

        controller.pause().stop().destroy();
        start();
        assertEquals(expanded, titles());
        assertEquals(1, playlistFetches);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() {
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item holds an action view, the spinner, while the work is pending.
        // host.run() finishes the work and clears the view.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        // Two fetches: one at start and one for the refresh.
        assertEquals(2, playlistFetches);
        assertEquals(4, titles().size());
    }

    @Test
    public void aTapPlaysTheTrackFromItsAssets() {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Silent track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void contextMenuOffersTheJobsAndShowsTrackInfo() {
        List<Integer> groups = new ArrayList<>();
        activity.onTrackContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    // The dynamic proxy stands in for a ContextMenu. It records the first argument
                    // of each add call, the group id, and returns null for every call.
                    if (method.getName().equals("add")) groups.add((Integer) args[0]);
                    return null;
                }), 1);
        assertTrue(groups.containsAll(Arrays.asList(6, 2, 3, 4, 14, 11, 12, 13, 19)));
        // Group 12 on row 1, the remote track, puts that track's URL in the cache.
        context(12, 1);
        AudioCacheService cache = (AudioCacheService) host.service(new ComponentName(app, AudioCacheService.class));
        assertTrue(cache.isInCache("http://example.com/audio/598130/track_2.mp3"));

        context(6, 0);
        // Group 6 on row 0 opens the info dialog, which the test reads as the latest shown dialog.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Silent track", title.getText().toString());
    }
}
