/*
 * Each test builds a Playlist, from the screen's resource arrays or from plain string arrays, then
 * drives it through its public calls and checks the resulting index, items or stored copy.
 * Navigation and shuffle share one rule: the current index is -1 when nothing plays or an order
 * has run out. The expansion test runs a local HTTP server whose handlers record each requested
 * path in requested and can cancel a builder mid-fetch, so the test thread can see what the
 * builder fetched and where it stopped.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import com.ixviRex.myapp.AudioItem.TrackType;
import com.ixviRex.myapp.Playlist.AdvanceReason;
import com.ixviRex.myapp.Playlist.RepeatMode;

// Tests of the playlist model: building, navigation, JSON storage, remote playlist expansion, parcels.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handlers add to it on the server's own thread while the
     * test thread clears and reads it.
     */
    private final Set<String> requested = java.util.Collections.synchronizedSet(new HashSet<String>());

    /**
     * Builds the four-entry Audio600905 playlist the tests rely on: entry 0 is a bundled asset,
     * entry 2 a cacheable remote file and entry 3 a live stream. Each call gives a new playlist,
     * so tests never share a current index or mode.
     */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Audio600905/playlist_1";
        return builder.addTracks(context, R.array.Audio600905_track_files, R.array.Audio600905_track_titles,
                R.array.Audio600905_track_descriptions, R.array.Audio600905_track_types).build();
    }

    @Test
    public void buildsScreenPlaylistFromArrays() throws Exception {
        // The Audio600908 arrays hold entries that need fetching and expanding; the Audio600905
        // ones do not.
        assertFalse(Playlist.isExpandable(context, R.array.Audio600905_track_types, R.array.Audio600905_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio600908_track_types, R.array.Audio600908_track_files));
        Playlist p = screenPlaylist();
        // The folder doubles as the playlist id.
        assertEquals("Audio600905/playlist_1", p.id);
        assertEquals(4, p.size());
        // A new playlist has no current track: index -1 and a null item.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        AudioItem asset = p.getItem(0), remote = p.getItem(2), live = p.getItem(3);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isCacheable());
        // Opening folder plus url, which throws if the asset is absent, shows that asset urls are
        // relative to the playlist folder.
        context.getAssets().open(p.folder + "/" + asset.url).close();
        assertTrue(remote.isRemote() && remote.isCacheable());
        assertTrue(live.type.isLiveStream() && live.isRemote() && !live.isCacheable());
        assertEquals(2, p.indexOfUrl(remote.url));
        assertEquals(3, p.indexOf(live));
        // An index past the end gives null instead of throwing.
        assertNull(p.getItem(4));

        // A screen's own builder leaves the remote playlist entries to the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Audio600908/playlist_3";
        Playlist shallow = builder.addTracks(context, R.array.Audio600908_track_files, R.array.Audio600908_track_titles,
                R.array.Audio600908_track_descriptions, R.array.Audio600908_track_types).build();
        assertEquals(3, shallow.size());
        // matches goes by id: a builder given only the same folder, with no tracks and a null
        // title, still matches.
        assertTrue(shallow.matches(new Playlist.PlaylistBuilder("Audio600908/playlist_3", null).build()));
        // A different id and a null argument both give false.
        assertFalse(shallow.matches(p) || shallow.matches(null));
    }

    @Test
    public void navigationFollowsRepeatMode() {
        Playlist p = screenPlaylist();
        p.setCurrentIndex(3);
        // repeatMode has not been set yet, so this runs under the default.
        p.moveNext(AdvanceReason.TRACK_ENDED);
        assertEquals(-1, p.getCurrentIndex()); // OFF stops at the end
        p.setCurrentIndex(3);
        // With the same mode, a manual skip wraps from the last index 3 to 0, where a track ending
        // stopped.
        p.moveNext(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // Previous wraps the other way, from 0 back to 3.
        p.movePrevious();
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 3 when the track ends, yet a manual next still moves on and wraps
        // to 0.
        p.moveNext(AdvanceReason.TRACK_ENDED);
        assertEquals(3, p.getCurrentIndex());
        p.moveNext(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS advances normally when a track ends (0 to 1) and wraps at the end (3 to 0).
        p.moveNext(AdvanceReason.TRACK_ENDED);
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.moveNext(AdvanceReason.TRACK_ENDED);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.isCurrentIndex(0) && !p.isCurrentIndex(1));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceThenSequentialRestores() {
        Playlist p = screenPlaylist();
        Playlist other = screenPlaylist();
        // Two newly built copies start with the same order, so a later difference can only come
        // from shuffling.
        assertTrue(p.hasSameShuffle(other));
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE; // as a screen's saved mode sets it: shuffled at the first move
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(p.getCurrentIndex());
        // Start index 2 plus three moves gives four indices; four distinct values mean each of the
        // four tracks came up once.
        for (int i = 0; i < 3; i++) {
            p.moveNext(AdvanceReason.TRACK_ENDED);
            seen.add(p.getCurrentIndex());
        }
        // The first move built a new order, so it no longer equals the untouched copy's.
        assertFalse(p.hasSameShuffle(other));
        assertEquals(4, seen.size());
        // Repeat is still OFF, so a move past the fourth shuffled track ends playback.
        p.moveNext(AdvanceReason.TRACK_ENDED);
        assertEquals(-1, p.getCurrentIndex()); // the shuffled order ended
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL, next from 1 is 2 again: the natural order returns.
        p.setCurrentIndex(1);
        p.moveNext(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void savesAndLoadsJson() throws Exception {
        Playlist p = screenPlaylist();
        p.title = "Title";
        p.className = "com.ixviRex.myapp.Audio600905";
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        // load reads names from the app's files directory (bad.json below is written there), and
        // the round trip shows save writes where load finds it.
        new Playlist.PlaylistLoader(p).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        // load runs synchronously: on return the loader is neither loading, cancelled nor in
        // error.
        assertFalse(loader.hasError() || loader.isCancelled() || loader.isLoading());
        assertTrue(loader.timestamp >= before);
        Playlist q = loader.getPlaylist(context);
        assertTrue(q.matches(p));
        assertEquals(p.folder, q.folder);
        assertEquals("Title", q.title);
        assertEquals(p.className, q.className);
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(4, q.size());
        assertEquals(TrackType.LIVE_STREAM, q.getItem(3).type);
        assertEquals(p.getItem(1).description, q.getItem(1).description);

        try {
            // A missing file makes load itself throw FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A JSON document cut off after its first key, which the loader must reject.
        OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"));
        out.write("{\"tracks\":".getBytes());
        out.close();
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            // The loader both throws and records the failure, and afterwards has no playlist to
            // give.
            assertTrue(loader.hasError());
        }
        assertNull(loader.getPlaylist(context));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        // Setting CANCEL before save makes it throw InterruptedIOException and leaves no file
        // behind, not even a partial one.
        saver.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
        try {
            saver.save(context, "cancelled.json");
            fail();
        } catch (InterruptedIOException expected) {
            assertFalse(context.getFileStreamPath("cancelled.json").exists());
        }
    }

    @Test
    public void expandsRemotePlaylists() throws Exception {
        // Created before the server so the cancel.m3u handler can cancel it while its own request
        // is being served.
        final Playlist.PlaylistBuilder cancelling = new Playlist.PlaylistBuilder("Audio600908/playlist_3", "T");
        // Port 0 takes any free port; the real one is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two M3U entries: length -1 marks a live stream titled Radio One, and song.mp3 is a
        // relative path with an empty title.
        serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/one\n#EXTINF:120,\nsong.mp3\n", null);
        // The keys are out of order; entries still come out by number, File1 first.
        serve(server, "/b.pls", "[playlist]\nFile2=http://127.0.0.1/two\nFile1=http://127.0.0.1/one\n"
                + "Title1=First\nLength1=-1\nLength2=30\nNumberOfEntries=2\n", null);
        serve(server, "/cancel.m3u", "http://127.0.0.1/x\n", cancelling);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio600908/playlist_3", "T");
            Playlist p = builder.addTracks(
                    new String[]{"silence_1.wav", base + "/a.m3u", base + "/missing.m3u", base + "/b.pls"},
                    new String[]{"Silent", "M3U", "Missing", "PLS"},
                    new String[]{"d0", "d1", "d2", "d3"},
                    new String[]{"ASSET", "M3U", "M3U", "PLS"}).build();
            assertFalse(builder.isRunning() || builder.isStarted());
            assertEquals("Audio600908/playlist_3", p.folder);
            // Five items: the asset, two from a.m3u, none from missing.m3u (the server answers 404
            // since no context serves it) and two from b.pls, so 1 + 2 + 0 + 2.
            assertEquals(5, p.size());
            assertEquals("Radio One", p.getItem(1).title);
            assertEquals(TrackType.LIVE_STREAM, p.getItem(1).type);
            // The relative song.mp3 resolves against the playlist's own URL, giving base plus
            // /song.mp3.
            assertEquals(base + "/song.mp3", p.getUri(2));
            assertEquals("M3U", p.getItem(2).title); // no title in the file
            assertEquals(TrackType.REMOTE_FILE, p.getItem(2).type);
            // Expanded items keep the description of the entry they came from.
            assertEquals("d1", p.getItem(2).description);
            assertEquals("First", p.getItem(3).title);
            // Length1=-1 makes File1 a live stream; File2, with Length2=30, is a plain remote
            // file.
            assertEquals(TrackType.LIVE_STREAM, p.getItem(3).type);
            assertEquals("http://127.0.0.1/two", p.getUri(4));
            assertEquals(TrackType.REMOTE_FILE, p.getItem(4).type);

            // A cancel while the first playlist is fetched stops before the next entry.
            requested.clear();
            cancelling.addTracks(new String[]{base + "/cancel.m3u", base + "/a.m3u"}, new String[]{"C", "A"},
                    new String[]{"", ""}, new String[]{"M3U", "M3U"});
            // The cancel.m3u handler cancels before it answers, so the builder never requests
            // a.m3u and build returns null.
            assertTrue(cancelling.isCancelled() && requested.contains("/cancel.m3u") && !requested.contains("/a.m3u"));
            assertNull(cancelling.build());
        } finally {
            // stop(0) frees the port without waiting, even when an assertion has failed.
            server.stop(0);
        }
    }

    /**
     * The handler records the path, cancels the given builder if there is one before sending
     * anything, then answers 200 with body as UTF-8 and its exact byte length.
     */
    private void serve(HttpServer server, final String path, final String body, final Playlist.PlaylistBuilder cancel) {
        server.createContext(path, exchange -> {
            requested.add(path);
            if (cancel != null) cancel.cancel();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = screenPlaylist().getItem(3);
        item.artist = "Artist";
        item.genre = "Genre";
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class with the data; reading needs the position rewound to 0
        // and a class loader that can find AudioItem.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        // The copy is a distinct object that still compares the same and keeps artist, genre,
        // title and type.
        assertNotSame(item, copy);
        assertTrue(AudioItem.areSame(item, copy) && copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertEquals("Genre", copy.genre);
        assertEquals(item.title, copy.title);
        assertEquals(TrackType.LIVE_STREAM, copy.type);
        // Two nulls count as the same; one null against an item, or an item against the empty
        // item, do not.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(item, null) || AudioItem.areSame(null, item) || item.isSameAs(AudioItem.empty()));
    }
}
