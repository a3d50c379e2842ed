/*
 * Tests AudioCacheService as the screens drive it: downloading, deleting, cancelling, saving and
 * loading, switching and merging cache files, and evicting when full. The framework does not run
 * the services that AudioCacheService starts. Instead, the test pops each started intent and hands
 * it to the right instance itself, keeping one IntentService per class and sending
 * AudioCacheService's own intents back to the instance built in setUp. Broadcasts with the
 * AudioCache prefix are collected in received and read by their last name segment, and AsyncTask
 * work runs on the calling thread so each step finishes before its checks. A local HTTP server
 * answers downloads, returning an error status or an HTML type depending on the path.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AudioCacheService with the downloader, loader, saver and updater it starts, as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the intent extras the cache service reads and sends, such as FROM_URI and
     * ERROR_MESSAGE.
     */
    private static final String X = "com.example.myapp.extra.";
    /**
     * Served for every request, so a finished download's file must hold exactly these bytes.
     */
    private static final byte[] BODY = "ID3 not really an mp3".getBytes();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService acs;
    private final List<Intent> received = new ArrayList<>();
    /**
     * One instance per IntentService class, created on first use and then reused, so state a
     * service keeps between intents carries over.
     */
    private final Map<Class<? extends IntentService>, IntentService> services = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work inline, so loads and saves are done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Drops the LocalBroadcastManager singleton so each test gets an instance made for this
        // test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths containing "page" get an HTML content type and paths containing "fail" get a
            // 500 status; both still send BODY.
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("fail") ? 500 : 200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // Collects into received every broadcast whose action is the prefix plus one of these
        // names.
        AppHost.listen(received, "com.example.myapp.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED");
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Delivers an intent to the service it was started for: CANCEL and AudioCacheService's own to onStartCommand, others to onHandleIntent. */
    private void run(Intent intent) throws Exception {
        // Intents addressed to AudioCacheService go back to the instance under test instead of a
        // new one, so its in-memory cache stays the one being checked.
        if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
            acs.onStartCommand(intent, 0, 1);
            return;
        }
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService service = services.computeIfAbsent(type, t -> Robolectric.buildService(t).create().get());
        // A cancel goes through onStartCommand as a real start would. Other intents are handled at
        // once by calling the protected onHandleIntent, not on the service's worker thread.
        if (FileDownloader.CANCEL_ACTION.equals(intent.getAction())) {
            service.onStartCommand(intent, 0, 1);
        } else {
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        }
        // Idles so the broadcasts and posted work from that intent are delivered before the next
        // step.
        idle();
    }

    /** Runs every service started so far, and those they start in turn. */
    private void runAll() throws Exception {
        // Intents started while one runs join the queue, so the loop ends only when none is left.
        for (Intent intent; (intent = next()) != null; ) {
            run(intent);
        }
    }

    private Intent next() {
        idle();
        return shadowOf(app).getNextStartedService();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The AudioCache broadcasts received, by their last name. */
    private List<String> actions() {
        idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // For example, com.example.myapp.AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private String download(String name) throws Exception {
        String url = base + name;
        acs.download(url);
        runAll();
        return url;
    }

    private boolean downloadNotificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadsIntoTheCacheAndPlays() throws Exception {
        String url = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The autoplay PendingIntent is a broadcast, so its firing shows up among the
        // application's broadcast intents.
        acs.onStartCommand(new Intent("com.example.myapp.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // The notification is up as soon as the command is taken, before any download runs.
        assertTrue(downloadNotificationShown());
        // Started, so that a screen unbinding does not end the download
        assertEquals("com.example.myapp.AudioCache.action.START", next().getAction());
        runAll();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        assertTrue(acs.isInCache(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, acs.getItem(url).status);
        // The file lands in the cache directory with exactly the served bytes, the autoplay
        // broadcast fires, and the notification is removed.
        File file = new File(acs.getLocalPath(url));
        assertEquals(acs.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(downloadNotificationShown());

        // Asked again, nothing is fetched and no notification is left behind
        acs.download(url);
        // Index 2 follows the DOWNLOADING and DOWNLOADED broadcasts from the first download.
        assertEquals("ALREADY_IN_CACHE", actions().get(2));
        assertNull(next());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("song.mp3");
        File file = new File(acs.getLocalPath(url));
        acs.onStartCommand(new Intent("com.example.myapp.AudioCache.action.DELETE").putExtra(X + "FROM_URI", url), 0, 2);
        // After the delete, the item stays tracked and goes back to READY, while its file and
        // cache entry are gone.
        assertEquals("DELETED", actions().get(2));
        assertFalse(file.exists());
        assertFalse(acs.isInCache(url));
        assertEquals(CacheItem.CacheItemStatus.READY, acs.getItem(url).status);
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String url = base + "song.mp3";
        acs.download(url);
        acs.cancelDownload(url);
        run(next()); // the service starts itself
        // The download intent is held back so the cancel below is handled first. The downloader
        // then finds the item cancelled and writes no file.
        Intent download = next();
        run(next());
        run(download);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, acs.getItem(url).status);
        assertFalse(new File(acs.getLocalPath(url)).exists());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void serverErrorsAndWebPagesAreRefused() throws Exception {
        // The first pass gets a 500 and the second an HTML page, and each error message names its
        // cause: the status code or the content type.
        String[] expected = {"500", "text/html"};
        for (int i = 0; i < 2; i++) {
            String url = download(i == 0 ? "fail.mp3" : "page.mp3");
            assertEquals(CacheItem.CacheItemStatus.ERROR, acs.getItem(url).status);
            assertFalse(acs.isInCache(url));
            assertFalse(new File(acs.getLocalPath(url)).exists());
            // The last broadcast received is the ERROR for this URL.
            Intent error = received.get(received.size() - 1);
            assertEquals(url, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(expected[i]));
        }
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String url = base + "song.mp3";
        // The flag and the DOWNLOADED status are set directly, with no file behind them, so only
        // the saved state is under test.
        acs.setFlag(url, true);
        acs.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
        acs.onStartCommand(new Intent("com.example.myapp.AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "saved.dat"), 0, 1);
        runAll();
        assertEquals(Arrays.asList("SAVED"), actions());

        AudioCacheService.registerCache("saved.dat", null); // as in a new process
        // The fresh service reads saved.dat through its loader only once switchCache has been
        // called and runAll has run.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("saved.dat");
        runAll();
        assertTrue(fresh.isInCache(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, fresh.getItem(url).status);
    }

    @Test
    public void switchesAndMergesCacheFiles() throws Exception {
        String mine = base + "one.mp3", merged = base + "two.mp3";
        acs.switchCache("current.dat");
        runAll();
        acs.setFlag(mine, true);
        // A separate map, written to old.dat by the saver, is what gets merged into the current
        // cache.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFlag(merged, true);
        AudioCacheSaver.save(app, "old.dat", old);

        acs.mergeAndDelete("old.dat");
        runAll();
        assertTrue(acs.isInCache(mine));
        assertTrue(acs.isInCache(merged));
        // The merged file is deleted, so a second merge finds nothing and starts no service.
        assertFalse(app.getFileStreamPath("old.dat").exists());
        acs.mergeAndDelete("old.dat");
        assertNull(next());

        acs.switchCache("other.dat");
        runAll();
        // The map for other.dat does not hold the merged entry.
        assertFalse(acs.isTracked(merged));
        // There is no runAll here: switching back to current.dat answers at once from the map
        // still held in memory.
        acs.switchCache("current.dat");
        assertTrue(acs.isInCache(merged));
    }

    @Test
    public void downloadForAnEarlierCacheFileGoesThroughTheUpdater() throws Exception {
        String url = base + "song.mp3";
        acs.switchCache("first.dat");
        runAll();
        acs.download(url);
        run(next()); // the service starts itself
        Intent download = next();
        // The held download finishes after the service has moved to second.dat, so it is passed to
        // AudioCacheUpdater instead of touching the current map.
        acs.switchCache("second.dat");
        runAll();
        run(download);
        Intent update = next();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        run(update);
        assertTrue(actions().contains("DOWNLOADED"));
        // The URL is not tracked in the map for second.dat.
        assertFalse(acs.isTracked(url));
        assertFalse(downloadNotificationShown());

        AudioCacheService.registerCache("first.dat", null); // read first.dat from its file
        // Read back from its file, first.dat holds the download, and the downloaded file exists.
        acs.switchCache("first.dat");
        runAll();
        assertTrue(acs.isInCache(url));
        assertTrue(new File(acs.getLocalPath(url)).exists());
    }

    @Test
    public void fullCacheDropsTheOldestItemAndItsFile() throws Exception {
        String url = download("song.mp3");
        File file = new File(acs.getLocalPath(url));
        // With the one downloaded item already there, adding getMaxCacheSize() more makes one too
        // many, so the oldest item, the download, is dropped.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            acs.setStatus(base + i, CacheItem.CacheItemStatus.QUEUED);
        }
        // Index 2 follows the download's two broadcasts, and base + 0, the first of the new items,
        // is kept.
        assertEquals("DELETED", actions().get(2));
        assertFalse(file.exists());
        assertFalse(acs.isTracked(url));
        assertTrue(acs.isTracked(base + 0));
    }
}
