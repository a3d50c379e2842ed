/*
 * Runs the Shoutcast, asset and remote track-info tasks to the end and checks the LoadResult each
 * hands its listener. Shoutcast pages come from a local HTTP server on a free port; asset and
 * remote tags come from metadata registered on Robolectric's MediaMetadataRetriever shadow.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Set by the listener built in listener(); run returns it.
     */
    private LoadResult result;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** Runs the task to its end and returns what it reported. */
    private <P> LoadResult run(TrackInfoTask<P> task, P param) throws Exception {
        // get() waits for the task's background work; the listener call reaches result only once
        // the main looper is idled.
        task.execute(param).get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private OnTrackInfoAvailableListener listener() {
        return new OnTrackInfoAvailableListener() {
            @Override
            public void onTrackInfoAvailable(LoadResult r) {
                result = r;
            }
        };
    }

    /** Serves 7.html with the given status and body; returns a stream URL on that server. */
    private String serve(final int status, final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html is served, so the task has to turn this stream URL into that page on the
        // same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void shoutcastStatusPage() throws Exception {
        // The fields map as the asserts show: 12 current listeners, status 1, peak 40, max 500, 9
        // unique, bitrate 128, and the rest is the title, commas kept and &amp; decoded to &.
        String url = serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Band &amp; Co - Song, live</body></html>");
        LoadResult r = run(new ShoutcastInfoTask(listener()), url);
        assertEquals("Band & Co - Song, live", r.getTitle());
        assertEquals(1, r.status);
        assertEquals(12, r.currentListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(40, r.peakListeners);
        assertEquals(500, r.maxListeners);
        assertEquals(128, r.bitrate);
    }

    @Test
    public void shoutcastFailureHandsOnEmpty() throws Exception {
        // A 404 gives the shared LoadResult.empty() instance, checked by identity.
        assertSame(LoadResult.empty(), run(new ShoutcastInfoTask(listener()), serve(404, "Not found")));
        // Stops the first server and clears result so the second check cannot pass on a stale
        // value.
        stopServer();
        result = null;
        assertSame(LoadResult.empty(), run(new ShoutcastInfoTask(listener()), serve(200, "<html>Welcome</html>")));
    }

    @Test
    public void assetAndRemoteTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // An empty file is enough: the shadow answers with registered metadata without reading
        // data.
        new FileOutputStream(file).close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // The shadow keys metadata by descriptor, offset and length, so these must equal what the
        // task derives from afd.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        LoadResult r = run(new AssetInfoTask(listener()), afd);
        assertEquals("Intro", r.getTitle());
        // A bitrate of 192000 comes out as 192, divided by 1000.
        assertEquals(192, r.bitrate);

        String url = "http://127.0.0.1:1/a.mp3";
        // For URLs the shadow keys by the string itself, so nothing has to listen on this address.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        assertEquals("Remote", run(new RemoteInfoTask(listener()), url).getTitle());
    }
}
