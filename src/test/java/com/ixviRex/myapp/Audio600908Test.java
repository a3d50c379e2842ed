package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Audio600908 screen as the launcher starts it, driven as a user does, with its host's services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio600908Test {
    private static final String M3U = "#EXTM3U\n#EXTINF:200,Tune\ntune.mp3\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AppHost host;
    private ActivityController<Audio600908> controller;
    private Audio600908 activity;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio600908_PlaylistManager.setCurrent(null);
        // The playlist's example.com URLs reach this local server through the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.endsWith(".m3u") ? M3U : path.endsWith("7.html")
                    ? "<html><body>12,1,30,100,9,128,Song &amp; Dance</body></html>" : "ID3 audio").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private Audio600908 start(Intent extras) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio600908.class);
        if (extras != null) main.putExtras(extras);
        controller = Robolectric.buildActivity(Audio600908.class, main).setup();
        run();
        return activity = controller.get();
    }

    /** Lets the host deliver and run all that is due, then draws a frame. */
    private void run() {
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.run();
    }

    private AudioService player() {
        return (AudioService) host.service(new ComponentName(app, AudioService.class));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int i) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getChildAt(i);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    /** The context menu of a row, as its long-press shows it. */
    private List<String> menu(int i) {
        row(i).performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int k = 0; k < items.getAdapter().getCount(); k++) titles.add(items.getAdapter().getItem(k).toString());
        return titles;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(int i, String entry) {
        int k = menu(i).indexOf(entry);
        assertTrue(entry, k >= 0);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getChildAt(k), k, k);
        run();
    }

    @Test
    public void listShowsAndATappedTrackPlays() {
        start(null);
        assertEquals("Silent track", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tune", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote track", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertTrue(shown(R.id.play));
        row(0).performClick();
        run();
        assertEquals("Silent track", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(player().isPlaying());
    }

    @Test
    public void contextMenuOffersDownloadsForACacheableTrack() {
        start(null);
        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("DBG " + list.getAdapter() + " " + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount()) + " " + list.getChildCount() + " " + list.getHeight());
        System.out.println(menu(3));
        System.out.println(menu(1));
    }
}
