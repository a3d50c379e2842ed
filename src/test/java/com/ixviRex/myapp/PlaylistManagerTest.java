/*
 * Exercises the four screens' playlist managers through the same intents their screens send. Pm
 * wraps one manager's class, its action and broadcast prefix, its extra prefix and its static
 * accessors, so a single loop can drive all four. run builds the service, calls the protected
 * onHandleIntent by reflection on the test thread, then idles the main looper and turns the
 * broadcasts that arrive into short strings such as PLAYLIST_NOT_LOADED STALE. setUp serves fixed
 * M3U and PLS bodies from a local HttpServer set as the HTTP proxy, and tearDown removes the proxy
 * properties so they do not carry over into other tests.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The four PlaylistManagers through the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Two package prefixes: as the constants below show, the Audio598130 and Audio600906 managers
     * build their names under EXAMPLE and the other two under IXVI.
     */
    private static final String IXVI = "com.ixviRex.myapp.", EXAMPLE = "com.example.myapp.";

    /** One manager as its screen talks to it. */
    private abstract static class Pm {
        final Class<? extends IntentService> type;
        final String prefix, extra, screen;

        Pm(Class<? extends IntentService> type, String base, String screen) {
            this.type = type;
            // For example, P8 gets com.ixviRex.myapp.Audio600908.PlaylistManager. as prefix, to
            // which action., broadcast. and a name are appended.
            this.prefix = base + screen + ".PlaylistManager.";
            // The extra prefix leaves out the screen, so both screens under one base share the
            // same extra keys.
            this.extra = base + "PlaylistManager.extra.";
            this.screen = screen;
        }

        /**
         * Abstract because each manager exposes its current playlist and stored status only
         * through its own static methods.
         */
        abstract void setCurrent(Playlist playlist);

        abstract Playlist getCurrent();

        abstract PlaylistStatus status(Context context);
    }

    /**
     * Each constant binds the three accessors to one manager's static methods, passing the context
     * on as an Application.
     */
    private static final Pm P598 = new Pm(Audio598130_PlaylistManager.class, EXAMPLE, "Audio598130") {
        void setCurrent(Playlist p) { Audio598130_PlaylistManager.setCurrentPlaylist(p); }
        Playlist getCurrent() { return Audio598130_PlaylistManager.getCurrentPlaylist(); }
        PlaylistStatus status(Context c) { return Audio598130_PlaylistManager.readStatus((Application) c); }
    };
    private static final Pm P5 = new Pm(Audio600905_PlaylistManager.class, IXVI, "Audio600905") {
        void setCurrent(Playlist p) { Audio600905_PlaylistManager.setCurrentPlaylist(p); }
        Playlist getCurrent() { return Audio600905_PlaylistManager.getCurrentPlaylist(); }
        PlaylistStatus status(Context c) { return Audio600905_PlaylistManager.readStatus((Application) c); }
    };
    private static final Pm P6 = new Pm(Audio600906_PlaylistManager.class, EXAMPLE, "Audio600906") {
        void setCurrent(Playlist p) { Audio600906_PlaylistManager.setCurrentPlaylist(p); }
        Playlist getCurrent() { return Audio600906_PlaylistManager.getCurrentPlaylist(); }
        PlaylistStatus status(Context c) { return Audio600906_PlaylistManager.readStatus((Application) c); }
    };
    /**
     * Audio600908_PlaylistManager names its accessors setCurrent, getCurrent and getStatus, while
     * the other three use setCurrentPlaylist, getCurrentPlaylist and readStatus.
     */
    private static final Pm P8 = new Pm(Audio600908_PlaylistManager.class, IXVI, "Audio600908") {
        void setCurrent(Playlist p) { Audio600908_PlaylistManager.setCurrent(p); }
        Playlist getCurrent() { return Audio600908_PlaylistManager.getCurrent(); }
        PlaylistStatus status(Context c) { return Audio600908_PlaylistManager.getStatus((Application) c); }
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The screens' remote M3U/PLS entries are fetched through a local proxy, never the network.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path: a path ending in .pls gets a one-entry PLS body and any
        // other path a one-entry extended M3U body, both listing a single stream titled Radio.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = (exchange.getRequestURI().getPath().endsWith(".pls")
                        ? "[playlist]\nFile1=http://127.0.0.1/one\nTitle1=Radio\nLength1=-1\n"
                        : "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/one\n").getBytes("UTF-8");
                // The declared length is the byte count of the UTF-8 body, so the client reads
                // exactly that many bytes.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Through the standard proxy properties, plain HTTP requests go to the local server
        // whatever host they name, and the handler above answers them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 let the system pick a free port, so the real one is read back from the bound
        // address.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, so later tests do not send HTTP to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Called once per manager under test, because each manager's broadcast names carry its own
     * prefix.
     */
    private void listen(Pm pm) {
        AppHost.listen(broadcasts, pm.prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    }

    /**
     * FILENAME is put even when it is null, as with the CANCEL intent in errorsAndCancel.
     */
    private Intent intent(Pm pm, String action, String filename) {
        return new Intent(pm.prefix + "action." + action, null, app, pm.type).putExtra(pm.extra + "FILENAME", filename);
    }

    /** Runs the intent as the IntentService would, and returns the broadcasts it sent. */
    private List<String> run(Pm pm, Intent intent) {
        IntentService service = Robolectric.buildService(pm.type, intent).create().get();
        try { // onHandleIntent is protected in android.app
            java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Runs synchronously on the test thread, so whatever the job posts to the main looper
            // is still pending when the call returns.
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Cleared before idling, so the result lists only what this job posted.
        broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<String>();
        for (Intent b : broadcasts)
            result.add(b.getAction().substring(pm.prefix.length() + "broadcast.".length())
                    + (b.hasExtra(pm.extra + "STATUS") ? " " + b.getStringExtra(pm.extra + "STATUS") : ""));
        return result;
    }

    /**
     * A playlist with metadata but no tracks; the expand test expects its folder screen/playlist_1
     * and the fields d, c, a and cover.png to come through expansion unchanged.
     */
    private Playlist shallow(Pm pm) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = pm.screen + "/playlist_1";
        builder.description = "d";
        builder.category = "c";
        builder.author = "a";
        builder.cover = "cover.png";
        return builder.build();
    }

    /** Each screen's EXPAND with save, then LOAD of the fresh file, SAVE and the stored status. */
    @Test
    public void expandSaveAndLoadAsEachScreenDoes() throws Exception {
        // For each screen, in the order pms lists the managers, the four resource array ids for
        // files, titles, descriptions and types that the EXPAND extras carry.
        int[][] arrays = {
                {R.array.Audio598130_track_files, R.array.Audio598130_track_titles, R.array.Audio598130_track_descriptions, R.array.Audio598130_track_types},
                {R.array.Audio600905_track_files, R.array.Audio600905_track_titles, R.array.Audio600905_track_descriptions, R.array.Audio600905_track_types},
                {R.array.Audio600906_track_files, R.array.Audio600906_track_titles, R.array.Audio600906_track_descriptions, R.array.Audio600906_track_types},
                {R.array.Audio600908_track_files, R.array.Audio600908_track_titles, R.array.Audio600908_track_descriptions, R.array.Audio600908_track_types}};
        Pm[] pms = {P598, P5, P6, P8};
        int[] sizes = {4, 4, 3, 4}; // a remote playlist entry becomes its one stream
        for (int i = 0; i < pms.length; i++) {
            Pm pm = pms[i];
            String file = pm.screen + "_playlist.json";
            listen(pm);
            pm.setCurrent(shallow(pm));
            Intent expand = intent(pm, "EXPAND", file).putExtra(pm.extra + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(pm.extra + "FILES_RES_ID", arrays[i][0]).putExtra(pm.extra + "TITLES_RES_ID", arrays[i][1])
                    .putExtra(pm.extra + "DESCRIPTIONS_RES_ID", arrays[i][2]).putExtra(pm.extra + "TRACK_TYPES_RES_ID", arrays[i][3]);
            // A download-then-play waits in the player for a track that only the expanded list has
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            // The player asks for index sizes[i] - 1, the last track of the expanded list, under
            // the id screen/playlist_1; assertSame below shows that the manager hands its expanded
            // playlist to this waiting player.
            player.onStartCommand(new Intent(IXVI + "audio.action.PLAY").putExtra(IXVI + "extra.TRACK_INDEX", sizes[i] - 1)
                    .putExtra(IXVI + "extra.PLAYLIST_ID", pm.screen + "/playlist_1"), 0, 1);
            // EXPAND with SAVE_AFTER_EXPANDING reports PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
            // in that order.
            assertEquals(pm.screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(pm, expand).toString());
            Playlist expanded = pm.getCurrent();
            assertSame(pm.screen, expanded, player.getPlaylist());
            player.onDestroy();
            assertEquals(sizes[i], expanded.size());
            assertEquals(pm.screen + "/playlist_1", expanded.folder);
            assertEquals("d c a cover.png", expanded.description + " " + expanded.category + " " + expanded.author + " " + expanded.cover);
            // The save writes to the app's private file under the name passed in FILENAME.
            assertTrue(app.getFileStreamPath(file).exists());
            assertEquals(PlaylistStatus.SAVED, pm.status(app));

            // With the current playlist cleared, the id read back after LOAD can only have come
            // from the file.
            pm.setCurrent(null);
            assertEquals("[PLAYLIST_LOADED]", run(pm, intent(pm, "LOAD", file)).toString());
            assertEquals(pm.screen + "/playlist_1", pm.getCurrent().id);
            assertEquals(expanded.getUri(sizes[i] - 1), pm.getCurrent().getUri(sizes[i] - 1));
            // After a successful LOAD, the stored status reads FRESH in place of the SAVED left by
            // the expand.
            assertEquals(PlaylistStatus.FRESH, pm.status(app));

            assertEquals("[PLAYLIST_SAVED]", run(pm, intent(pm, "SAVE", "copy.json")).toString());
            // delete returns true only if SAVE wrote copy.json; deleting it also keeps the next
            // screen's round from finding the file.
            assertTrue(app.getFileStreamPath("copy.json").delete());
        }
    }

    @Test
    public void staleMissingAndUnlimitedLoads() throws Exception {
        listen(P598);
        Playlist playlist = shallow(P598);
        new Playlist.PlaylistLoader(playlist).save(app, "old.json");
        File file = app.getFileStreamPath("old.json");
        String json = new Scanner(file, "UTF-8").useDelimiter("\\A").next();
        FileWriter writer = new FileWriter(file);
        // Rewrites the saved timestamp to 1 so that the file reads as far older than any age limit
        // LOAD applies.
        writer.write(json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1"));
        writer.close();

        // One manager, three failures: a stale file, a missing file and an empty name, each
        // reported through its own status.
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(P598, intent(P598, "LOAD", "old.json")).toString());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(P598, intent(P598, "LOAD", "none.json")).toString());
        assertEquals("[ERROR ERROR_LOADING]", run(P598, intent(P598, "LOAD", "")).toString());
        // The screens' load for download-then-play has no age limit
        assertEquals("[PLAYLIST_LOADED]", run(P598, Audio598130_PlaylistManager.createLoadIntent(app, "old.json")).toString());
    }

    /** A saved file that is not JSON: ERROR_LOADING, and the screen's next start shows its tracks again. */
    @Test
    public void unreadableFileIsAnErrorAndTheScreenShowsItsTracksAgain() throws Exception {
        listen(P8);
        // Writes a truncated JSON document under the name the Audio600908 manager loads from.
        FileWriter writer = new FileWriter(app.getFileStreamPath("Audio600908_playlist.json"));
        writer.write("{\"tracks\": [");
        writer.close();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(P8, intent(P8, "LOAD", "Audio600908_playlist.json")).toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, P8.status(app));

        AppHost host = new AppHost();
        // The screen is launched after the failed load; the test expects the list to show the 4
        // tracks from its resources.
        ActivityController<Audio600908> screen = Robolectric.buildActivity(Audio600908.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        host.run();
        assertEquals(4, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        screen.pause().stop().destroy();
    }

    @Test
    public void errorsAndCancel() {
        listen(P6);
        // With no current playlist, both EXPAND and SAVE fail, and each reports through an ERROR
        // broadcast.
        P6.setCurrent(null);
        assertEquals("[ERROR ERROR_EXPANDING]", run(P6, intent(P6, "EXPAND", "x.json")).toString());
        assertEquals("[ERROR ERROR_SAVING]", run(P6, intent(P6, "SAVE", "x.json")).toString());

        // CANCEL reaches the running instance from the main thread; its later jobs report cancelled
        Intent load = intent(P6, "LOAD", "x.json");
        IntentService service = Robolectric.buildService(P6.type, load).create().get();
        // CANCEL goes through onStartCommand, as it would from the main thread, on the same
        // instance that handles the load next.
        service.onStartCommand(intent(P6, "CANCEL", null), 0, 1);
        ((Audio600906_PlaylistManager) service).onHandleIntent(load);
        broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast comes: the LOAD job finds the earlier cancel and reports
        // CANCELLED_LOADING instead of a load result.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(P6.extra + "STATUS"));
    }

    @Test
    public void staticHelpersReadTheStoredStatus() {
        // Each stored STATUS maps to three flags: for example, EXPANDING makes all three true,
        // while SAVING makes only the second true.
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        String[] expected = {"true false false", "true true true", "false true false", "false false false"};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status straight into each manager's preferences, named by prefix, screen
            // and .PlaylistManager under the key STATUS; commit makes it readable at once.
            app.getSharedPreferences(IXVI + "Audio600908.PlaylistManager", 0).edit().putString("STATUS", stored[i]).commit();
            app.getSharedPreferences(IXVI + "Audio600905.PlaylistManager", 0).edit().putString("STATUS", stored[i]).commit();
            // Audio600908's three helpers and Audio600905's three helpers must give the same
            // triple for every stored value.
            assertEquals(expected[i], Audio600908_PlaylistManager.isBusyLoading(app) + " "
                    + Audio600908_PlaylistManager.isBusySaving(app) + " " + Audio600908_PlaylistManager.isExpanding(app));
            assertEquals(expected[i], Audio600905_PlaylistManager.isLoadingOrExpanding(app) + " "
                    + Audio600905_PlaylistManager.isSavingOrExpanding(app) + " " + Audio600905_PlaylistManager.isExpanding(app));
        }
        assertEquals(PlaylistStatus.UNKNOWN, P598.status(app)); // nothing stored yet
    }
}
